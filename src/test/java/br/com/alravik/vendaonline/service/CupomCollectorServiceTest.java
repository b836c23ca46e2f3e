/*
 * Runs CupomCollectorService as a daemon thread against the mock ERP and a coupon folder, using
 * the StatusService counters to tell when it is done. The tests cover each file being uploaded
 * once with new files sent later, an ERP error body kept as a send failure, and one batch per
 * store subfolder in multiloja mode. A last test checks the idle loop on an empty folder and the
 * removal of sent files when delete is on.
 */
package br.com.alravik.vendaonline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.alravik.vendaonline.TestSupport;
import br.com.alravik.vendaonline.service.StatusService.TipoEstado;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Coupon upload: the data folder's files reach sendCupons2 in zips, each file once. */
class CupomCollectorServiceTest extends TestSupport {

    private Thread worker;
    private StatusService status;

    @AfterEach
    void pararWorker() throws InterruptedException {
        // With the services gone from the registry, the thread's next lookup ends it.
        worker.setUncaughtExceptionHandler((t, e) -> { });
        VendaOnlineFactory.clear();
        // Waits up to 10 s for the worker to end.
        worker.join(10000);
    }

    private Path iniciarComCupons(String... linhas) throws Exception {
        Path dados = pasta("cupons");
        // By default datadir is the cupons folder; lines passed in replace that setting entirely.
        iniciar(linhas.length > 0 ? linhas : new String[] {"vendaonline.datadir=" + dados});
        status = VendaOnlineFactory.getInstance(StatusService.class);
        worker = iniciarWorker(new CupomCollectorService());
        return dados;
    }

    @Test
    void enviaCadaCupomUmaVezEOsNovosDepois() throws Exception {
        Path dados = pasta("cupons");
        Files.write(dados.resolve("c1.txt"), "1".getBytes());
        Files.write(dados.resolve("c2.txt"), "2".getBytes());
        // outro.dat doesn't match the .*\.txt mask, so it is never sent.
        Files.write(dados.resolve("outro.dat"), "x".getBytes());
        iniciarComCupons();

        aguardar(() -> status.getEnviados() == 2);
        RecordedRequest envio = chamadas("sendCupons2").get(0);
        assertEquals(Arrays.asList("c1.txt", "c2.txt"), entradasZip(envio));
        // The upload carries lojaKey 1, the configured store.
        assertEquals(1, lojaEnviada(envio));

        // Dropped after some passes that found only sent files.
        Thread.sleep(600);
        Files.write(dados.resolve("c3.txt"), "3".getBytes());
        aguardar(() -> status.getEnviados() == 3);
        // Extra time to show that no further upload re-sends the files already sent.
        Thread.sleep(400);
        List<RecordedRequest> envios = chamadas("sendCupons2");
        assertEquals(2, envios.size());
        assertEquals(Collections.singletonList("c3.txt"), entradasZip(envios.get(1)));
        assertEquals(TipoEstado.OK, status.getEstado());

        // cupons.dat holds today's date on its first line, then the absolute path of each sent
        // file, in no fixed order.
        List<String> enviados = Files.readAllLines(home.resolve("tvo/cupons.dat"));
        assertEquals(hoje(), enviados.get(0));
        assertEquals(new HashSet<>(Arrays.asList(dados.resolve("c1.txt").toString(), dados.resolve("c2.txt").toString(),
                dados.resolve("c3.txt").toString())), new HashSet<>(enviados.subList(1, enviados.size())));
    }

    @Test
    void respostaDoErpFicaComoFalhaDeEnvio() throws Exception {
        // A non-empty reply body is taken as the error text.
        respostas.put("sendCupons2", r -> new MockResponse().setBody("Loja bloqueada"));
        Files.write(pasta("cupons").resolve("c1.txt"), "1".getBytes());
        iniciarComCupons();

        aguardar(() -> status.getEstado() == TipoEstado.FALHA_ENVIO);
        assertEquals("Loja bloqueada", status.getErro());
        assertEquals(0, status.getEnviados());
        // A failed upload adds no path to cupons.dat; it holds only the date.
        assertEquals(Collections.singletonList(hoje()), Files.readAllLines(home.resolve("tvo/cupons.dat")));
    }

    @Test
    void multilojaEnviaUmaLojaPorLote() throws Exception {
        // The multiloja flag comes from the PDV type's extra field.
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(1, 1.01, pdv(1, "PDV", ",\"multiloja\":true"))));
        Path dados = pasta("cupons");
        // Subfolders 1 and 2 match the lojaKeys in the loja answer's store list.
        Files.write(Files.createDirectories(dados.resolve("1")).resolve("a.txt"), "a".getBytes());
        Files.write(dados.resolve("1/b.txt"), "b".getBytes());
        Files.write(Files.createDirectories(dados.resolve("2")).resolve("c.txt"), "c".getBytes());
        iniciarComCupons();

        aguardar(() -> status.getEnviados() == 3);
        List<RecordedRequest> envios = chamadas("sendCupons2");
        // Two requests: one per store, each with only that store's files.
        assertEquals(2, envios.size());
        assertEquals(1, lojaEnviada(envios.get(0)));
        assertEquals(Arrays.asList("a.txt", "b.txt"), entradasZip(envios.get(0)));
        assertEquals(2, lojaEnviada(envios.get(1)));
        assertEquals(Collections.singletonList("c.txt"), entradasZip(envios.get(1)));
    }

    @Test
    void pastaVaziaEsperaSemGirarEApagaOEnviado() throws Exception {
        Path dados = home.resolve("cupons");
        iniciarComCupons("vendaonline.datadir=" + dados, "vendaonline.delete=true");

        Thread.sleep(1000);
        // Over 1 s of an empty folder, the worker must use less than 300 ms of CPU.
        long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(worker.getId());
        assertTrue(cpu < 300_000_000L, "CPU da varredura de uma pasta vazia: " + cpu + " ns");

        Files.write(dados.resolve("novo.txt"), "n".getBytes());
        aguardar(() -> status.getEnviados() == 1);
        // With delete=true, a file is removed once it has been sent.
        assertFalse(Files.exists(dados.resolve("novo.txt")));
    }
}
