/*
 * Exercises the agent's servlets over real HTTP and HTTPS through the shared server from
 * TestSupport.http, with the ERP's answers set per test in respostas. One test checks the files
 * written and the ERP calls made by /getPedidos. Others read the JSON from /status and /config,
 * the saved properties file, and the redirect to the static page. ShutdownServlet is called
 * directly with proxy request and response objects, and the camera endpoint is checked by
 * receiving its UDP datagram.
 */
package br.com.alravik.vendaonline.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.alravik.vendaonline.TestSupport;
import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.StatusService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.junit.jupiter.api.Test;

/** The agent's HTTP endpoints: orders, status, configuration, camera and the web page. */
class HttpServiceTest extends TestSupport {

    /**
     * Redirects are not followed, so the 302 from the root can be asserted.
     */
    private final OkHttpClient cliente = new OkHttpClient.Builder().followRedirects(false).build();
    private final ObjectMapper mapper = new ObjectMapper();

    private Response get(String url) throws IOException {
        return cliente.newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    void getPedidosGravaOsPedidosEApagaNoErp() throws Exception {
        // existente.txt is created first to show that a download never overwrites a file already
        // in the folder.
        Path pedidos = pasta("pedidos");
        Files.write(pedidos.resolve("existente.txt"), "antigo".getBytes());
        // Order 4 can't be had from the ERP this time; its bytes are not text.
        byte[] binario = {'P', 'K', 3, 4, (byte) 0xFF, (byte) 0xE7};
        // Four cases: key 4 fails to download, 1 is normal, 2 names the existing file, and 3 names
        // a path that leaves the folder through "..".
        respostas.put("listArquivos", r -> json("[{\"arquivoKey\":4,\"nome\":\"p4.txt\"},{\"arquivoKey\":1,\"nome\":\"p1.txt\"},"
                + "{\"arquivoKey\":2,\"nome\":\"existente.txt\"},{\"arquivoKey\":3,\"nome\":\"../fora.txt\"}]"));
        // The key is read from the arquivoKey form field; key 4 gets a 500 and every other key
        // gets the binary bytes.
        respostas.put("getArquivo", r -> "4".equals(campo(r, "arquivoKey")) ? new MockResponse().setResponseCode(500)
                : new MockResponse().setBody(new Buffer().write(binario)));
        respostas.put("deleteArquivo", r -> new MockResponse());
        ConfiguracaoService configuracaoService = iniciar("vendaonline.pedidodir=" + pedidos);

        // doGet runs the download directly, so everything below can be checked once the response
        // arrives.
        assertEquals(200, get(http(configuracaoService) + "/getPedidos").code());

        // The listing is requested with tipo 10.
        assertEquals("10", campo(chamadas("listArquivos").get(0), "tipo"));
        // The bytes are stored exactly as received, not passed through any text decoding.
        assertArrayEquals(binario, Files.readAllBytes(pedidos.resolve("p1.txt")));
        // A failed download leaves no file behind.
        assertFalse(Files.exists(pedidos.resolve("p4.txt")));
        assertEquals("antigo", new String(Files.readAllBytes(pedidos.resolve("existente.txt")), StandardCharsets.UTF_8));
        // The "../fora.txt" entry is not written next to the order folder.
        assertFalse(Files.exists(home.resolve("fora.txt")));
        // Only keys 1 and 2 are deleted on the ERP: 2 even though it was skipped locally, while 3
        // and 4 stay. The keys are sorted because the order of calls is not fixed.
        assertEquals(Arrays.asList("1", "2"), chamadas("deleteArquivo").stream().map(r -> campo(r, "arquivoKey"))
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void statusMostraContadoresEEstadoTambemEmHttps() throws Exception {
        ConfiguracaoService configuracaoService = iniciar();
        configuracaoService.setHoraInicio(new Date());
        // The same instance the status servlet reads from the registry, so the values set here are
        // the ones reported.
        StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
        statusService.setEnviados(5);
        statusService.setFila(2);
        statusService.setXmlEnviados(3);
        statusService.setEstado(StatusService.TipoEstado.FALHA_ENVIO);
        statusService.setErro("Loja bloqueada");

        JsonNode status = mapper.readTree(get(http(configuracaoService) + "/status").body().string());
        assertEquals(5, status.get("enviados").asInt());
        assertEquals(2, status.get("fila").asInt());
        assertEquals(3, status.get("xmlEnviados").asInt());
        assertEquals("FALHA_ENVIO", status.get("estado").asText());
        assertEquals("Loja bloqueada", status.get("erro").asText());
        // intName carries the interface version 1.01 from the default loja answer.
        assertEquals(1.01, status.get("intName").asDouble());

        // HTTPS, trusting only the keystore shipped in the jar.
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // The keystore is loaded from the jar's /keystore resource.
        try (InputStream in = HttpService.class.getResourceAsStream("/keystore")) {
            keystore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        // A trust manager built only from that keystore, so the handshake succeeds only if the
        // server presents a certificate the keystore trusts.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        OkHttpClient https = cliente.newBuilder()
                .sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]).build();
        // httpsPort was set by the same first start of the server.
        Response resposta = https.newCall(new Request.Builder().url("https://localhost:" + httpsPort() + "/status").build()).execute();
        assertEquals(5, mapper.readTree(resposta.body().string()).get("enviados").asInt());
    }

    @Test
    void configSalvaSoValoresForaDoPadraoEApontaPastasInexistentes() throws Exception {
        // Only configurar is needed, since /config does not need the remote configuration.
        ConfiguracaoService configuracaoService = configurar();
        String base = http(configuracaoService);
        Map<String, String> campos = new HashMap<>();
        // Every parameter is first sent empty, then a few are filled in. The expected file shows
        // that empty values are not saved.
        for (String nome : ConfigServlet.PARAMETERS) {
            campos.put(nome, "");
        }
        campos.put("loja", "2");
        campos.put("url", "http://erp.exemplo");
        campos.put("password", "nova");
        campos.put("httpPort", "9191");
        campos.put("httpsPort", "9192");
        // The folder doesn't exist, so it produces the one error; pdvDir points at a real folder.
        campos.put("dataDir", home.resolve("nao-existe").toString());
        campos.put("pdvDir", pasta("pdv").toString());
        // httpPort 9191, httpsPort 9192, proxyPort 0 and the warn levels do not appear in
        // esperadas, so these values are treated as defaults and left out of the file.
        campos.put("proxyPort", "0");
        campos.put("headless", "true");
        // proxy, delete and loggingFile are left off the form entirely, and none of them is saved.
        campos.remove("proxy");
        campos.remove("delete");
        campos.remove("loggingFile");
        for (String nivel : new String[] {"loggingLevel", "loggingPedido", "loggingCupom", "loggingDownload"}) {
            campos.put(nivel, "warn");
        }
        FormBody.Builder form = new FormBody.Builder();
        campos.forEach(form::add);

        Response resposta = cliente.newCall(new Request.Builder().url(base + "/config").post(form.build()).build()).execute();
        JsonNode config = mapper.readTree(resposta.body().string());
        // The invalid folder is reported, yet it is still saved, since vendaonline.datadir appears
        // among the expected properties.
        assertEquals("[\"Pasta de cupons inválida\"]", config.get("errors").toString());

        Properties salvas = new Properties();
        try (InputStream in = new FileInputStream(home.resolve("tvo/vendaonline.properties").toFile())) {
            salvas.load(in);
        }
        Map<String, String> esperadas = new HashMap<>();
        esperadas.put("vendaonline.loja", "2");
        esperadas.put("vendaonline.url", "http://erp.exemplo");
        esperadas.put("vendaonline.password", "nova");
        esperadas.put("vendaonline.datadir", home.resolve("nao-existe").toString());
        esperadas.put("vendaonline.pdvdir", home.resolve("pdv").toString());
        esperadas.put("vendaonline.headless", "true");
        // Set by the test's own file, and not on the form.
        esperadas.put("vendaonline.sleep.low", "50");
        esperadas.put("vendaonline.sleep.high", "200");
        esperadas.put("vendaonline.sleep.error", "200");
        esperadas.put("vendaonline.file_ttl", "0");
        // The whole file is compared, so any extra key fails the test.
        assertEquals(esperadas, new HashMap<>(salvas));

        // GET /config returns the new values, so the in-memory configuration was updated as well
        // as the file.
        JsonNode lida = mapper.readTree(get(base + "/config").body().string());
        assertEquals(2, lida.get("loja").asInt());
        assertEquals("http://erp.exemplo", lida.get("url").asText());
    }

    @Test
    void shutdownRecusaChamadaDeOutraMaquina() throws Exception {
        // An array so the response proxy's lambda can record the status code.
        int[] codigo = new int[1];
        // The request reports a non-loopback remote address; every other method returns null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> "getRemoteAddr".equals(m.getName()) ? "192.0.2.1" : null);
        // The response proxy only records the code passed to sendError.
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    if ("sendError".equals(m.getName())) {
                        codigo[0] = (Integer) a[0];
                    }
                    return null;
                });

        // Without the check this ends the test run itself.
        new ShutdownServlet().doGet(req, resp);
        // A call from another address is refused with 403.
        assertEquals(403, codigo[0]);
    }

    @Test
    void cameraEnviaAMensagemNumDatagrama() throws Exception {
        // A loopback UDP socket stands in for the camera server; the 5 s timeout makes receive
        // fail instead of blocking forever.
        try (DatagramSocket camera = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            camera.setSoTimeout(5000);
            String base = http(configurar()) + "/camera?ipServidorCamera=127.0.0.1";

            // A request with ip, port and msg gets 200, and the msg text arrives as the datagram's
            // payload.
            assertEquals(200, get(base + "&portaServidorCamera=" + camera.getLocalPort() + "&msg=teste").code());
            DatagramPacket pacote = new DatagramPacket(new byte[100], 100);
            camera.receive(pacote);
            assertEquals("teste", new String(pacote.getData(), 0, pacote.getLength()));

            // Without portaServidorCamera the call gets 400 and the error message.
            Response semPorta = get(base + "&msg=teste");
            assertEquals(400, semPorta.code());
            assertTrue(semPorta.body().string().contains("O ip do servidor e a porta são parâmetros obrigatórios!"));
        }
    }

    @Test
    void raizLevaAPaginaEmStatic() throws Exception {
        String base = http(configurar());

        // The root answers 302 with a Location ending in /static.
        Response raiz = get(base + "/");
        assertEquals(302, raiz.code());
        assertTrue(raiz.header("Location").endsWith("/static"));
        // The page has the expected title and fetches /status.
        Response pagina = get(base + "/static/");
        assertEquals(200, pagina.code());
        String html = pagina.body().string();
        assertTrue(html.contains("<title>Venda Online</title>"));
        assertTrue(html.contains("fetch(\"/status\")"));
    }
}
