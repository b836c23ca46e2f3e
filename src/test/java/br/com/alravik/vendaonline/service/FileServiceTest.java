package br.com.alravik.vendaonline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.alravik.vendaonline.TestSupport;
import br.com.alravik.vendaonline.to.Arquivo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The rules under the coupon upload: the batch filter, the dated folder and the sent list. */
class FileServiceTest extends TestSupport {

    private static final long VELHO = System.currentTimeMillis() - 60000;

    private static Arquivo arquivo(String nome, long tamanho, long modificado, int loja) {
        return new Arquivo(new File("/cupons/" + nome), nome, "/cupons/" + nome, tamanho, modificado, loja);
    }

    private static List<String> nomes(Set<Arquivo> arquivos) {
        return arquivos.stream().map(Arquivo::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void loteDeixaEnviadosERecentesEParaNoTamanhoOuNaOutraLoja() throws Exception {
        iniciar("vendaonline.file_ttl=20", "vendaonline.reader.max_size=10");
        FileService fileService = VendaOnlineFactory.getInstance(FileService.class);
        Set<File> enviados = Collections.singleton(new File("/cupons/a.txt"));

        Set<Arquivo> todos = new TreeSet<>(Arrays.asList(arquivo("a.txt", 1, VELHO, 1), arquivo("b.txt", 1, VELHO, 1),
                arquivo("c.txt", 1, System.currentTimeMillis(), 1)));
        assertEquals(Collections.singletonList("b.txt"), nomes(fileService.filtarListaMultiloja(todos, enviados)));

        Set<Arquivo> grandes = new TreeSet<>(Arrays.asList(arquivo("d.txt", 6, VELHO, 1), arquivo("e.txt", 6, VELHO, 1),
                arquivo("f.txt", 6, VELHO, 1)));
        assertEquals(Arrays.asList("d.txt", "e.txt"), nomes(fileService.filtarListaMultiloja(grandes, enviados)));

        Set<Arquivo> lojas = new TreeSet<>(Arrays.asList(arquivo("g.txt", 1, VELHO, 2), arquivo("h.txt", 1, VELHO, 3),
                arquivo("i.txt", 1, VELHO, 2)));
        assertEquals(Collections.singletonList("g.txt"), nomes(fileService.filtarListaMultiloja(lojas, enviados)));
    }

    @Test
    void pastaDatadaVemDaDataDoSistema() throws Exception {
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(1, 1.01, pdv(1, "PDV", ",\"patternDiretorio\":\"yyyyMMdd\""))));
        Path dados = pasta("cupons");
        Path dia = Files.createDirectories(dados.resolve(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        Files.write(dia.resolve("hoje.txt"), "h".getBytes());
        Files.write(dados.resolve("raiz.txt"), "r".getBytes());
        iniciar("vendaonline.datadir=" + dados);

        Set<Arquivo> lista = VendaOnlineFactory.getInstance(FileService.class).geraListaAEnviarMonoloja(1);
        assertEquals(Collections.singletonList("hoje.txt"), nomes(lista));
    }

    @Test
    void listaDeEnviadosValeSoNaDataDoCabecalho() throws Exception {
        ConfiguracaoService configuracaoService = iniciar();
        FileService fileService = VendaOnlineFactory.getInstance(FileService.class);
        Set<File> enviados = new HashSet<>(Arrays.asList(new File("/cupons/a.txt"), new File("/cupons/b.txt")));

        fileService.salvarListaEnviados(enviados);
        assertEquals(hoje(), Files.readAllLines(home.resolve("tvo/cupons.dat")).get(0));
        assertEquals(enviados, fileService.lerListaEnviados(true));

        configuracaoService.setDataSistema(new Date(configuracaoService.getDataSistema().getTime() + 86400000L));
        assertTrue(fileService.lerListaEnviados(true).isEmpty());
        assertEquals(enviados, fileService.lerListaEnviados(false));
    }
}
