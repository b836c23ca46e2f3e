/*
 * OkHttp interceptor that stamps every outgoing request with a User-Agent built once from the
 * configured version and host name.
 */
package br.com.alravik.vendaonline.helper;

import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpAgentInterceptor implements Interceptor {

    /**
     * Field initialisers run before the constructor body, so this lookup needs ConfiguracaoService
     * already registered in VendaOnlineFactory.
     */
    final ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
    final String agent;

    public HttpAgentInterceptor() {
        String version = configuracaoService.getVersion();
        String host = configuracaoService.getHostname();
        // Version V and host H give "Vendaonline/V (Host H); okhttp/V"; the version fills both
        // slots.
        agent = String.format("Vendaonline/%s (Host %s); okhttp/%s", version, host, version);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // header() replaces any User-Agent already on the request rather than adding a second one.
        Request modifiedRequest = originalRequest.newBuilder().header("User-Agent", agent).build();
        return chain.proceed(modifiedRequest);
    }
}
