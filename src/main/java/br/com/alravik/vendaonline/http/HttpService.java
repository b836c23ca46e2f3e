/*
 * Runs an embedded Jetty server with an HTTP connector and, optionally, an HTTPS one. It serves
 * bundled static files under /static and routes the remaining paths to the servlets. start reads
 * the ports from ConfiguracaoService, so that service must be registered first, and isRunning
 * reports whether the server came up.
 */
package br.com.alravik.vendaonline.http;

import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpService {

    private static final Logger logger = LoggerFactory.getLogger(HttpService.class);

    private Server server;
    private int httpPort, httpsPort;
    private String pedidoDir;
    /**
     * Set to true only after server.start() succeeds; stays false when the HTTP port is 0 or below
     * or startup fails.
     */
    private boolean running = false;

    public boolean isRunning() {
        return running;
    }

    public void start() {
        ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        httpPort = configuracaoService.getHttpPort();
        httpsPort = configuracaoService.getHttpsPort();
        pedidoDir = configuracaoService.getPedidoDir();
        configuracaoService.getInterfaceVersion();

        // An HTTP port of 0 or below disables the whole server, HTTPS included.
        if (httpPort > 0) {
            server = new Server();

            ServerConnector http = new ServerConnector(server);
            http.setPort(httpPort);
            server.addConnector(http);

            if (httpsPort > 0) {
                SslContextFactory factory = new SslContextFactory();
                // The keystore is read from the classpath resource /keystore.
                factory.setKeyStorePath(getClass().getResource("/keystore").toString());
                factory.setKeyStorePassword("KEYSTORE_PASSWORD");
                ServerConnector https = new ServerConnector(server, factory);
                https.setPort(httpsPort);
                server.addConnector(https);
            }

            ServletHandler servletHandler = new ServletHandler();
            // Under servlet mapping rules "/" is the default mapping, so any path without its own
            // servlet reaches IndexServlet.
            servletHandler.addServletWithMapping(IndexServlet.class, "/");
            servletHandler.addServletWithMapping(GetPedidosServlet.class, "/getPedidos");
            servletHandler.addServletWithMapping(CameraServlet.class, "/camera");
            servletHandler.addServletWithMapping(StatusServlet.class, "/status");
            servletHandler.addServletWithMapping(ConfigServlet.class, "/config");
            servletHandler.addServletWithMapping(ShutdownServlet.class, "/shutdown");

            ResourceHandler staticHandler = new ResourceHandler();
            staticHandler.setBaseResource(Resource.newClassPathResource("/static"));
            staticHandler.setDirectoriesListed(true);

            ContextHandler contextHandler = new ContextHandler("/static");
            contextHandler.setHandler(staticHandler);

            HandlerList handlerList = new HandlerList();
            // Order matters: the context handler claims only /static paths, and every other
            // request falls through to the servlet handler.
            handlerList.setHandlers(new Handler[]{contextHandler, servletHandler});

            server.setHandler(handlerList);
            try {
                // Returns once the connectors are listening; requests are then served on Jetty's
                // own threads.
                server.start();
                running = true;
            } catch (Exception e) {
                logger.error("Não foi possível iniciar o servico http", e);
                // Closes the connectors that did open.
                try {
                    server.stop();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
