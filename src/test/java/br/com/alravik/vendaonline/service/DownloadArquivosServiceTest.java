package br.com.alravik.vendaonline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.alravik.vendaonline.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.jupiter.api.Test;

/** File download: each zip's entries land in the folder of their type, and each file is confirmed. */
class DownloadArquivosServiceTest extends TestSupport {

    private static final String REGEX = ",\"regexGeracaoPrecos\":[{\"regexPdv\":\"PRECO.*\"}],"
            + "\"regexGeracaoBalancas\":[{\"regexBalanca\":\"BAL.*\"}],\"regexGeracaoEtqs\":[],"
            + "\"regexGeracaoTerminalDeConsultas\":[],\"regexGeracaoCliente\":[]";

    private String arquivo(int arquivoKey, int tipo, String regex) {
        return String.format("{\"nome\":\"%d.zip\",\"arquivoKey\":%d,\"lojaKey\":1,\"tipoArquivo\":%d,\"url\":\"%s\"%s}",
                arquivoKey, arquivoKey, tipo, erp.url("/arquivos/" + arquivoKey + ".zip"), regex);
    }

    private static MockResponse zip(String... nomes) {
        Buffer buffer = new Buffer();
        try (ZipOutputStream zos = new ZipOutputStream(buffer.outputStream())) {
            for (String nome : nomes) {
                zos.putNextEntry(new ZipEntry(nome));
                zos.write(nome.getBytes());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setBody(buffer);
    }

    private static List<String> nomes(Path pasta) throws IOException {
        try (Stream<Path> arquivos = Files.list(pasta)) {
            return arquivos.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void gravaAsEntradasNaPastaDoTipoEConfirmaCadaArquivo() throws Exception {
        Path pdv = pasta("destino/pdv");
        Path balanca = pasta("destino/balanca");
        respostas.put("/arquivos/1.zip", r -> zip("PRECO.TXT", "../fora.txt"));
        respostas.put("/arquivos/2.zip", r -> zip("PRECO2.TXT", "BAL.TXT", "SEM_TIPO.TXT"));
        respostas.put("listarArquivosDownload", r -> json("[" + arquivo(1, 45, "") + "," + arquivo(2, 3, REGEX) + ","
                + arquivo(3, 45, "") + "]"));
        respostas.put("marcarArquivoBaixado", r -> new MockResponse());
        iniciar("vendaonline.pdvdir=" + pdv, "vendaonline.balancadir=" + balanca);

        iniciarWorker(new DownloadArquivosService());
        aguardar(() -> chamadas("marcarArquivoBaixado").size() == 3);

        assertEquals(Arrays.asList("1", "2", "3"), chamadas("marcarArquivoBaixado").stream()
                .map(r -> campo(r, "arquivoKey")).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("PRECO.TXT", "PRECO2.TXT"), nomes(pdv));
        assertEquals(Collections.singletonList("BAL.TXT"), nomes(balanca));
        assertFalse(Files.exists(home.resolve("destino/fora.txt")));
        assertEquals("1", campo(chamadas("listarArquivosDownload").get(0), "lojaKey"));
        assertEquals(Arrays.asList("45", "47", "3", "43"), campos(chamadas("listarArquivosDownload").get(0), "tipoArquivo"));
    }

    @Test
    void semPastaDoPdvSegueDepoisDeUmaRespostaDeErro() throws Exception {
        Path balanca = pasta("balanca");
        respostas.put("/arquivos/1.zip", r -> new MockResponse().setResponseCode(500).setBody("erro"));
        respostas.put("/arquivos/2.zip", r -> zip("BAL.TXT"));
        respostas.put("listarArquivosDownload", r -> json("[" + arquivo(1, 43, "") + "," + arquivo(2, 43, "") + "]"));
        respostas.put("marcarArquivoBaixado", r -> new MockResponse());
        iniciar("vendaonline.balancadir=" + balanca).setPdvDir(null);

        iniciarWorker(new DownloadArquivosService());
        aguardar(() -> chamadas("marcarArquivoBaixado").size() == 1);

        assertEquals("2", campo(chamadas("marcarArquivoBaixado").get(0), "arquivoKey"));
        assertEquals(Collections.singletonList("BAL.TXT"), nomes(balanca));
        // The failed download gave its connection back, and the next one went over it.
        RecordedRequest segundo = chamadas.stream().filter(r -> caminho(r).equals("/arquivos/2.zip")).findFirst().get();
        assertTrue(segundo.getSequenceNumber() > 0);
    }
}
