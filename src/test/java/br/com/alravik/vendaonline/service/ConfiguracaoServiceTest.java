/*
 * Checks how the configuration service starts against the mock ERP. It covers the
 * obterConfiguracaoLoja2 call and its signed token, the choice of PDV type, the answers that are
 * refused and a call through a proxy. It also checks the daily log file, the round trip of
 * Configuracao through Properties, and folder validation, which makes load fail.
 */
package br.com.alravik.vendaonline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.alravik.vendaonline.TestSupport;
import br.com.alravik.vendaonline.to.Configuracao;

import ch.qos.logback.classic.Logger;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** Start: the remote configuration, the PDV type, the token, the proxy, the log file and the settings. */
class ConfiguracaoServiceTest extends TestSupport {

    @Test
    void obtemAConfiguracaoDaLojaComTokenAssinadoPelaSenha() throws Exception {
        ConfiguracaoService configuracaoService = iniciar();

        // The default answer's only PDV type is 1 "PDV", and its dataSistema is parsed as today's
        // date.
        assertEquals("PDV", configuracaoService.getTipoPdv());
        assertEquals(hoje(), new SimpleDateFormat("dd/MM/yyyy").format(configuracaoService.getDataSistema()));
        RecordedRequest request = chamadas("obterConfiguracaoLoja2").get(0);
        assertEquals("1", campo(request, "lojaKey"));
        String token = request.getHeader("X-CustomToken");
        // The X-CustomToken header verifies with HMAC-SHA256 keyed by SENHA and carries the
        // subject "vendaonline"; verifying it with another key throws.
        JWT.require(Algorithm.HMAC256(SENHA)).withSubject("vendaonline").build().verify(token);
        assertThrows(JWTVerificationException.class, () -> JWT.require(Algorithm.HMAC256("outra")).build().verify(token));
    }

    @Test
    void escolheOTipoAoLadoDoTipo86() throws Exception {
        // With types 86 "API" and 2 "Caixa" both listed, "Caixa" is chosen.
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(1, 1.01, pdv(86, "API", ""), pdv(2, "Caixa", ""))));
        assertEquals("Caixa", iniciar().getTipoPdv());
    }

    @Test
    void recusaOutraLojaVersaoAntigaEErpQueNaoAutoriza() throws Exception {
        // One service is reused for each answer; every loadConfiguracaoRemota call asks the ERP
        // again.
        ConfiguracaoService configuracaoService = configurar();

        // No PDV list: no type can be chosen.
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(1, 1.01).replace("\"pdvs\":[],", "")));
        assertFalse(configuracaoService.loadConfiguracaoRemota());
        // lojaKey 2 differs from the configured store 1, so the answer is refused.
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(2, 1.01, pdv(1, "PDV", ""))));
        assertFalse(configuracaoService.loadConfiguracaoRemota());
        // Version 1.0 is refused, while 1.01 and 1.02 are accepted.
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(1, 1.0, pdv(1, "PDV", ""))));
        assertFalse(configuracaoService.loadConfiguracaoRemota());
        // An HTTP 401 makes the load return false.
        respostas.put("obterConfiguracaoLoja2", r -> new MockResponse().setResponseCode(401));
        assertFalse(configuracaoService.loadConfiguracaoRemota());
        // Once the answer is valid again the load succeeds, so earlier refusals leave no lasting
        // state.
        respostas.put("obterConfiguracaoLoja2", r -> json(loja(1, 1.02, pdv(1, "PDV", ""))));
        assertTrue(configuracaoService.loadConfiguracaoRemota());
    }

    @Test
    void chamaOErpPeloProxy() throws Exception {
        // The .invalid host cannot be resolved, and the proxy settings point at the mock, so the
        // call succeeds only if it goes through the proxy.
        ConfiguracaoService configuracaoService = configurar("vendaonline.url=http://erp.invalid",
                "vendaonline.proxy=true", "vendaonline.proxyurl=" + erp.getHostName(),
                "vendaonline.proxyport=" + erp.getPort());

        assertTrue(configuracaoService.loadConfiguracaoRemota());
        // The proxied request line carries the absolute URL, which is why caminho reads the
        // request line instead of the path.
        assertEquals("POST http://erp.invalid/internal-api/vendaonline/obterConfiguracaoLoja2.action HTTP/1.1",
                chamadas("obterConfiguracaoLoja2").get(0).getRequestLine());
    }

    @Test
    void gravaOLogDoDiaNoNivelConfigurado() throws Exception {
        // logging_file=true attaches a FILE appender to the root logger, and the level is set to
        // error through the key as written here.
        configurar("vendaonline.logging_file=true", "vendaonline.logigng=error");
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        try {
            LoggerFactory.getLogger(getClass()).warn("aviso abaixo do nivel");
            LoggerFactory.getLogger(getClass()).error("erro gravado");
            // The file is named tvo/tvo-<yyyy-MM-dd>.log under the temp home.
            Path log = home.resolve("tvo/tvo-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
            String texto = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            assertTrue(texto.contains("erro gravado"));
            assertFalse(texto.contains("aviso abaixo do nivel"));
        } finally {
            // The appender is stopped and detached so later tests don't log into this test's
            // folder.
            root.getAppender("FILE").stop();
            root.detachAppender("FILE");
        }
    }

    @Test
    void propriedadesVoltamIguaisSemOsValoresPadrao() {
        Properties props = new Properties();
        props.put("vendaonline.loja", "3");
        props.put("vendaonline.sleep.low", "500");
        props.put("vendaonline.proxy", "true");
        props.put("vendaonline.etqdi", "/etq");
        Properties comPadrao = new Properties();
        comPadrao.putAll(props);
        // 9191 is the default HTTP port, so toProperties drops it, while sleep.low 500 and the
        // other set values come back unchanged.
        comPadrao.put("vendaonline.http.port", "9191");

        assertEquals(props, Configuracao.fromProperties(comPadrao).toProperties());
    }

    @Test
    void validaAsPastasConfiguradas() throws Exception {
        // datadir and pedidodir point at missing folders, while pdvdir exists.
        ConfiguracaoService configuracaoService = configurar("vendaonline.datadir=" + home.resolve("nao-existe"),
                "vendaonline.pdvdir=" + pasta("pdv"), "vendaonline.pedidodir=" + home.resolve("nem-esta"));

        // Both errors are returned, cupons before pedidos.
        assertEquals(Arrays.asList("Pasta de cupons inválida", "Pasta de pedidos inválida"),
                configuracaoService.validateDirs());
        // load returns false when the folders are invalid.
        assertFalse(configuracaoService.load());
    }
}
