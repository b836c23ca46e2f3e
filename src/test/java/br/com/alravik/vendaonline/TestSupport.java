/*
 * Base class for the agent's tests. Before each test, user.home points at a JUnit temp folder and
 * respostas gets default answers for the configuration, ping and coupon calls; a test may replace
 * any of them before it triggers the calls. configurar writes the properties file and registers
 * the services in VendaOnlineFactory, and iniciar then loads the remote configuration. The request
 * helpers parse recorded bodies so tests can assert what the agent sent. The agent's HTTP server
 * is started once and kept for later tests, while the registry is cleared and user.home restored
 * after each test.
 */
package br.com.alravik.vendaonline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.alravik.vendaonline.http.HttpService;
import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.ERPClienteService;
import br.com.alravik.vendaonline.service.FileService;
import br.com.alravik.vendaonline.service.StatusService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own user.home and an ERP played by MockWebServer, answering each
 * /internal-api/vendaonline/<name>.action (or any other path) from respostas and recording every
 * call.
 */
public abstract class TestSupport {

    /**
     * Written as vendaonline.password and used as the HMAC key that ConfiguracaoServiceTest checks
     * the token against.
     */
    protected static final String SENHA = "segredo";
    /**
     * Static so the server started by http outlives a single test; a port of zero means the server
     * has not been started yet.
     */
    private static int httpPort, httpsPort;

    /**
     * JUnit creates a fresh folder for each test, and it becomes user.home.
     */
    @TempDir
    protected Path home;
    protected MockWebServer erp;
    /**
     * Keyed by action name, such as "listArquivos". It is a concurrent map because the dispatcher
     * reads it on server threads while the test thread writes it.
     */
    protected final Map<String, Function<RecordedRequest, MockResponse>> respostas = new ConcurrentHashMap<>();
    /**
     * Appended on server threads and read by the test thread, so it needs a list that can be
     * iterated while calls arrive.
     */
    protected final List<RecordedRequest> chamadas = new CopyOnWriteArrayList<>();
    private String userHome;

    @BeforeEach
    void iniciarErp() throws IOException {
        // Saved so encerrarErp can restore it once the test ends.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Default store: lojaKey 1, interface version 1.01 and one PDV type, 1 "PDV". A test
        // overrides this key before calling iniciar.
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(1, 1.01, pdv(1, "PDV", ""))));
        // ping answers with today's date in dd/MM/yyyy.
        respostas.put("ping2", r -> new MockResponse().setBody(hoje()));
        // An empty body counts as a successful upload; respostaDoErpFicaComoFalhaDeEnvio shows
        // that a non-empty body is treated as a send failure.
        respostas.put("sendCupons2", r -> new MockResponse().setBody(""));
        erp = new MockWebServer();
        erp.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                chamadas.add(request);
                // "/internal-api/vendaonline/ping2.action" becomes "ping2". Any other path stays
                // whole, so it finds an answer only under its full text and otherwise gets 404.
                String nome = caminho(request).replaceAll("^.*/internal-api/vendaonline/(\\w+)\\.action$", "$1");
                Function<RecordedRequest, MockResponse> resposta = respostas.get(nome);
                return resposta != null ? resposta.apply(request) : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 picks a free loopback port; configurar reads the real address back through
        // erp.url("/").
        erp.start(InetAddress.getLoopbackAddress(), 0);
    }

    @AfterEach
    void encerrarErp() throws IOException {
        // Empties the service registry so the next test registers its own services.
        VendaOnlineFactory.clear();
        erp.shutdown();
        System.setProperty("user.home", userHome);
    }

    protected static String hoje() {
        // The same format that the loja answer uses for dataSistema and that cupons.dat keeps on
        // its first line.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** A PDV type with the masks .*\.txt and .*\.xml, plus extra JSON fields. */
    protected static String pdv(int tipo, String descricao, String campos) {
        // The campos text is placed right after the last field, so it must start with a comma, as
        // in ",\"multiloja\":true".
        return String.format("{\"tipoPdv\":%d,\"descricao\":\"%s\",\"patternArquivo\":\".*\\\\.txt\","
                + "\"patternArquivoXml\":\".*\\\\.xml\"%s}", tipo, descricao, campos);
    }

    /**
     * The lojas list always holds stores 1 and 2. Version goes through %s, so 1.0 is sent as
     * "1.0".
     */
    protected String loja(int lojaKey, double versao, String... pdvs) {
        return String.format("{\"lojaKey\":%d,\"versaoInterface\":%s,\"dataSistema\":\"%s\",\"pdvs\":[%s],"
                + "\"lojas\":[{\"lojaKey\":1,\"cnpj\":\"123\"},{\"lojaKey\":2,\"cnpj\":\"456\"}]}",
                lojaKey, versao, hoje(), String.join(",", pdvs));
    }

    /** Writes ~/tvo/vendaonline.properties and registers the services as Main.init does. */
    protected ConfiguracaoService configurar(String... linhas) throws IOException {
        // The agent's settings folder, ~/tvo, created under the temp home.
        Path tvo = Files.createDirectories(home.resolve("tvo"));
        // Short sleeps keep worker loops well inside aguardar's 10 s. Lines passed in are appended
        // after these defaults, and chamaOErpPeloProxy relies on an appended vendaonline.url
        // taking the place of the default one.
        List<String> props = new ArrayList<>(Arrays.asList("vendaonline.loja=1", "vendaonline.url=" + erp.url("/"),
                "vendaonline.password=" + SENHA, "vendaonline.headless=true", "vendaonline.sleep.low=50",
                "vendaonline.sleep.high=200", "vendaonline.sleep.error=200", "vendaonline.file_ttl=0"));
        props.addAll(Arrays.asList(linhas));
        Files.write(tvo.resolve("vendaonline.properties"), props);
        ConfiguracaoService configuracaoService = new ConfiguracaoService();
        // The boolean result is ignored here; validaAsPastasConfiguradas shows it is false when a
        // folder is invalid.
        configuracaoService.load();
        // The configuration is registered before FileService, StatusService and ERPClienteService
        // are constructed.
        VendaOnlineFactory.add(configuracaoService);
        VendaOnlineFactory.add(new FileService().init(), new StatusService(), new ERPClienteService());
        return configuracaoService;
    }

    /** configurar, then the remote configuration, as Main.init does before starting the workers. */
    protected ConfiguracaoService iniciar(String... linhas) throws IOException {
        ConfiguracaoService configuracaoService = configurar(linhas);
        // Fails the test if the agent refuses the mock ERP's configuration answer.
        assertTrue(configuracaoService.loadConfiguracaoRemota());
        return configuracaoService;
    }

    protected Path pasta(String nome) throws IOException {
        return Files.createDirectories(home.resolve(nome));
    }

    protected static Thread iniciarWorker(Thread worker) {
        // Daemon, so a worker still running after its test cannot keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        return worker;
    }

    protected static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        // Polls every 50 ms for up to 10 s, then fails with "tempo esgotado".
        long limite = System.currentTimeMillis() + 10000;
        while (!condicao.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < limite, "tempo esgotado");
            Thread.sleep(50);
        }
    }

    protected List<RecordedRequest> chamadas(String nome) {
        // Matches on the path suffix, so both plain paths and proxied absolute URLs are found.
        return chamadas.stream().filter(r -> caminho(r).endsWith("/" + nome + ".action")).collect(Collectors.toList());
    }

    /** The request's target as sent; getPath loses it when the call comes through a proxy. */
    protected static String caminho(RecordedRequest request) {
        return request.getRequestLine().split(" ")[1];
    }

    /** A field of a form-encoded call. */
    protected static String campo(RecordedRequest request, String nome) {
        List<String> valores = campos(request, nome);
        return valores.isEmpty() ? null : valores.get(0);
    }

    protected static List<String> campos(RecordedRequest request, String nome) {
        List<String> valores = new ArrayList<>();
        // Reads a copy of the recorded buffer, so the body can be parsed again by later helpers.
        // The body looks like "lojaKey=1&tipo=10".
        for (String par : request.getBody().clone().readUtf8().split("&")) {
            // A limit of 2 keeps any '=' inside the value.
            String[] kv = par.split("=", 2);
            if (kv[0].equals(nome)) {
                try {
                    valores.add(URLDecoder.decode(kv[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return valores;
    }

    /** The lojaKey part of a sendCupons2 call. */
    protected static int lojaEnviada(RecordedRequest request) {
        // In the multipart body, skips the header lines that follow name="lojaKey" up to the blank
        // line, then captures the digits. ISO-8859-1 maps each byte to one char.
        Matcher m = Pattern.compile("name=\"lojaKey\"\r\n(?:[^\r]+\r\n)*\r\n(\\d+)")
                .matcher(request.getBody().clone().readString(StandardCharsets.ISO_8859_1));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** The entry names of the zip part of a sendCupons2 call. */
    protected static List<String> entradasZip(RecordedRequest request) throws IOException {
        byte[] body = request.getBody().clone().readByteArray();
        String texto = new String(body, StandardCharsets.ISO_8859_1);
        // Finds the cupons.zip part's headers and the blank line that ends them; +4 skips the
        // CRLFCRLF. Because ISO-8859-1 keeps char index equal to byte index, inicio is a valid
        // offset into body.
        int inicio = texto.indexOf("\r\n\r\n", texto.indexOf("filename=\"cupons.zip\"")) + 4;
        List<String> nomes = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(body, inicio, body.length - inicio))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                nomes.add(entry.getName());
            }
        }
        // Sorted, so assertions don't depend on the order of entries in the zip.
        nomes.sort(null);
        return nomes;
    }

    /** The agent's HTTP server, started once on free ports; its servlets use the current services. */
    protected static synchronized String http(ConfiguracaoService configuracaoService) throws IOException {
        // Only the first caller's configuration receives the ports and starts the server; later
        // calls reuse it and get the same URL.
        if (httpPort == 0) {
            httpPort = portaLivre();
            httpsPort = portaLivre();
            configuracaoService.setHttpPort(httpPort);
            configuracaoService.setHttpsPort(httpsPort);
            HttpService httpService = new HttpService();
            httpService.start();
            assertTrue(httpService.isRunning());
        }
        return "http://localhost:" + httpPort;
    }

    protected static int httpsPort() {
        return httpsPort;
    }

    private static int portaLivre() throws IOException {
        // Binds port 0 to learn a free port, then closes the socket so HttpService can bind that
        // port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
