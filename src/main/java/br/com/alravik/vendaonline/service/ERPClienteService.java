/*
 * Talks to a remote HTTP service for the online sales client. The constructor builds one
 * OkHttpClient, with a logging interceptor, an agent interceptor and an optional HTTP proxy, and
 * wraps it in a Retrofit proxy of the nested ERP interface at the configured base URL. Each public
 * method signs a fresh HMAC-256 JWT and sends it in the X-CustomToken header to one POST endpoint.
 * It then turns the plain-text reply into a value with the Jackson mapper or the date format.
 * Failures are logged and returned as null, an empty result, false or error text instead of being
 * thrown. Proxy and URL settings are read only once, at construction.
 */
package br.com.alravik.vendaonline.service;

import br.com.alravik.tec.web.hessian.ArquivoTO;
import br.com.alravik.vendaonline.helper.HttpAgentInterceptor;
import br.com.alravik.vendaonline.to.ConfiguracaoRemota;
import br.com.alravik.vendaonline.to.DownloadGeracaoPreco;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;

import devcsrj.okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class ERPClienteService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Day/month/year pattern shared by the Jackson mapper for date fields and by ping2 for parsing
     * the server's plain date reply.
     */
    private final DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

    private final ConfiguracaoService configuracaoService;
    private final OkHttpClient client;
    private final ERP api;
    /**
     * Replies arrive as raw strings through the scalars converter, and this mapper turns that JSON
     * text into transfer objects.
     */
    private final ObjectMapper mapper = new ObjectMapper();


    public ERPClienteService() {
        this.configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        HttpAgentInterceptor httpAgentInterceptor = new HttpAgentInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(interceptor).addInterceptor(httpAgentInterceptor);
        //verificando se vai usar proxy
        if (configuracaoService.isProxy()) {
            // The proxy host and port are fixed here, so a configuration change needs a new
            // instance to take effect.
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configuracaoService.getProxyUrl(), configuracaoService.getProxyPort())));
            // The authenticator is registered only when a proxy username is set; an empty username
            // means the proxy gets no credentials.
            if (!"".equals(configuracaoService.getProxyUsername())) {
                Authenticator proxyAuthenticator = new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        // OkHttp calls this when the proxy answers 407, and the returned request
                        // is retried with basic credentials read from the configuration at that
                        // moment.
                        String credential = Credentials.basic(configuracaoService.getProxyUsername(), configuracaoService.getProxyPassword());
                        return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                    }
                };
                builder.proxyAuthenticator(proxyAuthenticator);
            }
        }

        client = builder.build();
        // Lets Jackson read date strings in the same day/month/year form into Date fields.
        mapper.setDateFormat(df);
        String url = configuracaoService.getUrl();
        // Retrofit rejects a base URL without a trailing slash, and the endpoint paths are
        // relative, so a base ending in ".../app" becomes ".../app/" and "internal-api/..."
        // resolves under app.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        api = retrofit.create(ERP.class);
    }

    /**
     * Exposes the configured client, with its proxy and interceptors, so other code can reuse the
     * same HTTP setup.
     */
    public OkHttpClient getClient() {
        return client;
    }


    /**
     * Builds a new token for every request: subject "vendaonline", issued-at set to now, HMAC-256
     * signed with the configured password as the secret.
     */
    private String gerarToken() {
        try {
            String password = configuracaoService.getConfiguracao().getPassword();
            Algorithm algorithm = Algorithm.HMAC256(password);
            return JWT.create().withSubject("vendaonline").withIssuedAt(new Date()).sign(algorithm);
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public ConfiguracaoRemota obterConfiguracaoLoja(int lojaKey) {
        try {
            // The call runs synchronously on the caller's thread.
            Call<String> call = api.obterConfiguracaoLoja(gerarToken(), lojaKey);
            // body() is null on a non-2xx reply; parsing then fails and the method returns null as
            // well.
            String resp = call.execute().body();
            return mapper.readValue(resp, ConfiguracaoRemota.class);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public Date ping2(int lojaKey) {
        try {
            ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
            // Identifies this client to the server as "hostname:version", for example host
            // "caixa01" with version "1.2" gives "caixa01:1.2".
            String agent = String.format("%s:%s", configuracaoService.getHostname(), configuracaoService.getVersion());
            Call<String> call = api.ping2(gerarToken(), lojaKey, agent);
            // The server's reply must be a day/month/year date string; any other text ends in the
            // catch and a null result.
            return df.parse(call.execute().body());
        } catch (Exception e) {
            logger.error("Erro obtendo data", e);
            return null;
        }
    }


    public List<DownloadGeracaoPreco> listarArquivosDownload(int lojaKey, List<Integer> tipoArquivo) {
        try {
            // Retrofit sends each list element as its own tipoArquivo field, so [1, 3] goes out as
            // tipoArquivo=1&tipoArquivo=3.
            Call<String> call = api.listarArquivosDownload(gerarToken(), lojaKey, tipoArquivo);
            String body = call.execute().body();
            // The reply is expected to be a JSON array, read into a List of DownloadGeracaoPreco;
            // any failure yields an empty list instead.
            return mapper.readValue(body, mapper.getTypeFactory().constructCollectionType(List.class, DownloadGeracaoPreco.class));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public boolean marcarArquivoBaixado(int arquivoKey) {
        try {
            Call<Void> call = api.marcarArquivoBaixado(gerarToken(), arquivoKey);
            // Returns true once the exchange completes, whatever the HTTP status; false comes only
            // from an exception.
            call.execute();
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    public String sendCupons2(int lojaKey, byte[] zip) {
        // The multipart body has three parts: lojaKey as text, the zip bytes as a file part named
        // "zip" with filename "cupons.zip", and the host agent string.
        RequestBody loja = RequestBody.create(MultipartBody.FORM, String.valueOf(lojaKey));
        MultipartBody.Part data = MultipartBody.Part.createFormData("zip", "cupons.zip", RequestBody.create(MultipartBody.FORM, zip));
        ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        String agent = String.format("%s:%s", configuracaoService.getHostname(), configuracaoService.getVersion());

        try {
            Call<String> call = api.sendCupons2(this.gerarToken(), loja, data, agent);
            return call.execute().body();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // On failure the exception's text is returned in place of the server reply. A non-2xx
            // reply gives null from body() instead.
            return e.toString();
        }
    }

    public boolean deleteArquivo(int arquivoKey) {
        try {
            Call<Void> call = api.deleteArquivo(gerarToken(), arquivoKey);
            // As in marcarArquivoBaixado, true only means no exception was thrown.
            call.execute();
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    public ArquivoTO[] listArquivos(int lojaKey, int tipo) {
        try {
            Call<String> call = api.listArquivos(gerarToken(), lojaKey, tipo);
            String body = call.execute().body();
            // Reads the JSON array into a list and copies it into an array; an IO or parse failure
            // gives an empty array.
            List<ArquivoTO> result = mapper.readValue(body, mapper.getTypeFactory().constructCollectionType(List.class, ArquivoTO.class));
            return result.toArray(new ArquivoTO[0]);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return new ArquivoTO[0];
        }
    }


    public byte[] getArquivo(int arquivoKey) {
        try {
            Call<ResponseBody> call = api.getArquivo(gerarToken(), arquivoKey);
            ResponseBody body = call.execute().body();
            // bytes() reads the whole file into memory and closes the body. A non-2xx reply has a
            // null body, which ends in the catch and returns null.
            return body.bytes();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }


    /**
     * Retrofit endpoint declarations: every method POSTs to a path relative to the base URL and
     * carries the token header. All of them send form-encoded fields except sendCupons2, which
     * sends multipart.
     */
    interface ERP {
        @FormUrlEncoded
        @POST("internal-api/vendaonline/obterConfiguracaoLoja2.action")
        public Call<String> obterConfiguracaoLoja(@Header("X-CustomToken") String token, @Field("lojaKey") int lojaKey);

        @FormUrlEncoded
        @POST("internal-api/vendaonline/ping2.action")
        public Call<String> ping2(@Header("X-CustomToken") String token, @Field("lojaKey") int lojaKey, @Field("host") String agent);

        @FormUrlEncoded
        @POST("internal-api/vendaonline/listarArquivosDownload.action")
        public Call<String> listarArquivosDownload(@Header("X-CustomToken") String token, @Field("lojaKey") int lojaKey,
                                                   @Field("tipoArquivo") List<Integer> tipoArquivo);

        @FormUrlEncoded
        @POST("internal-api/vendaonline/marcarArquivoBaixado.action")
        public Call<Void> marcarArquivoBaixado(@Header("X-CustomToken") String token, @Field("arquivoKey") int arquivoKey);

        @Multipart
        @POST("internal-api/vendaonline/sendCupons2.action")
        public Call<String> sendCupons2(@Header("X-CustomToken") String token, @Part("lojaKey") RequestBody lojaKey, @Part MultipartBody.Part data, @Part("host") String agent);

        @FormUrlEncoded
        @POST("internal-api/vendaonline/deleteArquivo.action")
        public Call<Void> deleteArquivo(@Header("X-CustomToken") String token, @Field("arquivoKey") int arquivoKey);

        @FormUrlEncoded
        @POST("internal-api/vendaonline/listArquivos.action")
        public Call<String> listArquivos(@Header("X-CustomToken") String token, @Field("lojaKey") int lojaKey, @Field("tipo") int tipo);

        @FormUrlEncoded
        @POST("internal-api/vendaonline/getArquivo.action")
        public Call<ResponseBody> getArquivo(@Header("X-CustomToken") String token, @Field("arquivoKey") int arquivoKey);
    }

}
