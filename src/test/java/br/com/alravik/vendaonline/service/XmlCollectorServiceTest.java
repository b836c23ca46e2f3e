package br.com.alravik.vendaonline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.alravik.vendaonline.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** XML upload: the store's templated XML folder is sent once and recorded in its own cupons.dat. */
class XmlCollectorServiceTest extends TestSupport {

    @Test
    void enviaOsXmlsDaPastaDaLojaERegistraNela() throws Exception {
        respostas.put("obterConfiguracaoLoja2",
                r -> json(loja(1, 1.01, pdv(1, "PDV", ",\"patternDiretorioXml\":\"${lojaKey}/${cnpj}\""))));
        Path xmls = Files.createDirectories(home.resolve("xml/1/00000000000123"));
        Files.write(xmls.resolve("n1.xml"), "<n1/>".getBytes());
        Files.write(xmls.resolve("n2.xml"), "<n2/>".getBytes());
        Files.write(xmls.resolve("outro.txt"), "x".getBytes());
        iniciar("vendaonline.datadir=" + pasta("cupons"), "vendaonline.xmldir=" + home.resolve("xml"));
        StatusService status = VendaOnlineFactory.getInstance(StatusService.class);

        iniciarWorker(new XmlCollectorService());
        aguardar(() -> status.getXmlEnviados() == 2);
        Thread.sleep(500);

        assertEquals(1, chamadas("sendCupons2").size());
        assertEquals(Arrays.asList("n1.xml", "n2.xml"), entradasZip(chamadas("sendCupons2").get(0)));
        assertEquals(1, lojaEnviada(chamadas("sendCupons2").get(0)));
        List<String> enviados = Files.readAllLines(xmls.resolve("cupons.dat"));
        assertEquals(hoje(), enviados.get(0));
        assertEquals(new HashSet<>(Arrays.asList(xmls.resolve("n1.xml").toString(), xmls.resolve("n2.xml").toString())),
                new HashSet<>(enviados.subList(1, enviados.size())));
    }

    @Test
    void multilojaSemPastasDeLojaEsperaQueElasAparecam() throws Exception {
        respostas.put("obterConfiguracaoLoja2",
                r -> json(loja(1, 1.01, pdv(1, "PDV", ",\"multiloja\":true,\"patternDiretorioXml\":\"${lojaKey}\""))));
        Path cupons = pasta("cupons");
        iniciar("vendaonline.datadir=" + cupons, "vendaonline.xmldir=" + pasta("xml"));
        StatusService status = VendaOnlineFactory.getInstance(StatusService.class);

        iniciarWorker(new XmlCollectorService());
        Thread.sleep(500);
        Files.createDirectories(cupons.resolve("1"));
        Files.write(pasta("xml/1").resolve("n1.xml"), "<n1/>".getBytes());
        aguardar(() -> status.getXmlEnviados() == 1);

        assertEquals(Arrays.asList("n1.xml"), entradasZip(chamadas("sendCupons2").get(0)));
    }
}
