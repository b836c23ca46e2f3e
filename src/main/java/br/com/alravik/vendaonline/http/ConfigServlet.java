/*
 * Exposes the agent configuration as JSON. GET serialises the current Configuracao. POST copies
 * the whitelisted request parameters onto it, saves it when every copy succeeded, and records the
 * directory validation errors. It then replies the same way GET does.
 */
package br.com.alravik.vendaonline.http;

import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;
import br.com.alravik.vendaonline.to.Configuracao;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServlet extends HttpServlet {

    /**
     * Only these property names are read from a POST; any other request parameter is ignored.
     */
    public static final String[] PARAMETERS = new String[]{"loja", "url", "password", "httpPort", "httpsPort", "dataDir", "pdvDir", "balancaDir", "etqDir", "terminalDir", "pedidoDir", "outrosDir", "xmlDir", "proxy", "proxyUrl", "proxyPort", "proxyUsername", "proxyPassword", "headless", "delete", "loggingFile", "loggingLevel", "loggingPedido", "loggingCupom", "loggingDownload"};
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Configuracao config = VendaOnlineFactory.getInstance(ConfiguracaoService.class).getConfiguracao();
        resp.setContentType("application/json");
        ObjectMapper om = new ObjectMapper();
        om.writeValue(resp.getWriter(), config);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        Configuracao configuracao = configuracaoService.getConfiguracao();
        boolean saved = true;
        for (String pname : PARAMETERS) {
            String pvalue = req.getParameter(pname);
            // A parameter left out of the request keeps its current value.
            if (pvalue == null)
                continue;
            try {
                // BeanUtils converts the string to the property's type, so httpPort=8080 is set as
                // the number 8080.
                BeanUtils.setProperty(configuracao, pname, pvalue);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.error(e.getMessage(), e);
                saved = false;
            }
        }
        // One failed property skips save() for the whole request, but the properties copied before
        // and after it stay on the object.
        if (saved)
            configuracaoService.save();
        // Runs on every POST, saved or not, so the reply always carries fresh directory errors.
        configuracao.setErrors(configuracaoService.validateDirs());

        doGet(req, resp);
    }
}
