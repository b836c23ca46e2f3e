/*
 * Holds every application setting as a JavaBean and converts it to and from a flat Properties map.
 * The Config enum is the single table linking each bean property name to its properties key and
 * its default text. fromProperties and toProperties both walk that table and use BeanUtils
 * reflection to write or read each property by name. The private constructor means instances come
 * only from fromProperties.
 */
package br.com.alravik.vendaonline.to;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuracao {

    /**
     * Each constant's first argument must match a getter/setter pair on Configuracao, because
     * BeanUtils finds them by that string. propName is the key in the Properties map. defValue is
     * text that BeanUtils converts to the field's type; for example, "10000" becomes Long 10000
     * for sleepHigh. Adding a setting means adding a constant here plus a field with a getter and
     * setter.
     */
    enum Config {
        LOJA("loja", "vendaonline.loja", "0"),
        URL("url", "vendaonline.url", ""),
        PASSWORD("password", "vendaonline.password", ""),

        HTTP_PORT("httpPort", "vendaonline.http.port", "9191"),
        HTTPS_PORT("httpsPort", "vendaonline.https.port", "9192"),

        DATA_DIR("dataDir", "vendaonline.datadir", ""),
        PEDIDOS_DIR("pedidoDir", "vendaonline.pedidodir", ""),
        PDV_DIR("pdvDir", "vendaonline.pdvdir", ""),
        ETQ_DIR("etqDir", "vendaonline.etqdi", ""),
        BALANCA_DIR("balancaDir", "vendaonline.balancadir", ""),
        TERMINAL_DIR("terminalDir", "vendaonline.terminaldir", ""),
        OUTROS_DIR("outrosDir", "vendaonline.outrosdir", ""),
        XML_DIR("xmlDir", "vendaonline.xmldir", ""),

        PROXY("proxy", "vendaonline.proxy", "false"),
        PROXY_URL("proxyUrl", "vendaonline.proxyurl", ""),
        PROXY_PORT("proxyPort", "vendaonline.proxyport", "0"),
        PROXY_USERNAME("proxyUsername", "vendaonline.proxyusername", ""),
        PROXY_PASSWORD("proxyPassword", "vendaonline.proxypassword", ""),

        SLEEP_LOW("sleepLow", "vendaonline.sleep.low", "250"),
        SLEEP_HIGH("sleepHigh", "vendaonline.sleep.high", "10000"),
        SLEEP_ERROR("sleepError", "vendaonline.sleep.error", "60000"),
        SLEEP_TIMEOUT("sleepTimeout", "vendaonline.sleep.timeout", "60000"),

        READER_MAX_SIZE("readerMaxSize", "vendaonline.reader.max_size", "204800"), // 200kb      

        HEADLESS("headless", "vendaonline.headless", "false"),

        DELETE("delete", "vendaonline.delete", "false"),

        FILE_TTL("fileTTL", "vendaonline.file_ttl", "20"),

        LOGGING_LEVEL("loggingLevel", "vendaonline.logigng", "warn"),
        LOGGING_FILE("loggingFile", "vendaonline.logging_file", "false"),
        LOGGING_CUPOM("loggingCupom", "vendaonline.logging_cupom", "warn"),
        LOGGING_DOWNLOAD("loggingDownload", "vendaonline.logging_download", "warn"),
        LOGGING_PEDIDO("loggingPedido", "vendaonline.logging_pedido", "warn")

        ;

        public final String name;
        public final String propName;
        public final String defValue;

        /**
         * Enum constants are built before static fields are initialised, so the map is filled in
         * the static block below rather than in the constructor. If two constants shared a name,
         * only the last would remain.
         */
        public static Map<String, Config> byName = new HashMap<>();

        static {
            for (Config item : values()) {
                byName.put(item.name, item);
            }
        }

        Config(String name, String propName, String defValue) {
            this.name = name;
            this.propName = propName;
            this.defValue = defValue;
        }

        /**
         * Instance method that ignores its receiver and reads the static map. It returns null for
         * an unknown name.
         */
        Config byName(String name) {
            return byName.get(name);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Configuracao.class);

    private int loja;
    private String url;
    private String password;

    private int httpPort;
    private int httpsPort;

    private String dataDir;
    private String pedidoDir;
    private String pdvDir;
    private String etqDir;
    private String balancaDir;
    private String terminalDir;
    private String outrosDir;
    private String xmlDir;

    private boolean proxy;
    private String proxyUrl;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * Boxed Long fields keep null when fromProperties receives null props, unlike the int and
     * boolean fields, which fall to 0 and false.
     */
    private Long sleepLow;
    private Long sleepHigh;
    private Long sleepError;
    private Long sleepTimeout;

    private Long readerMaxSize;

    private boolean headless;

    private boolean delete;

    private int fileTTL;

    private String loggingLevel;
    private boolean loggingFile;
    private String loggingCupom;
    private String loggingDownload;
    private String loggingPedido;

    /**
     * Not listed in Config, so neither fromProperties nor toProperties touches it. It stays null
     * until setErrors is called.
     */
    private List<String> errors;


    private Configuracao() {
    }

    /**
     * For each Config entry, assigns the value under propName if that key is present, otherwise
     * defValue. A present key is used as it is, even when blank, instead of falling back to the
     * default.
     */
    public static Configuracao fromProperties(Properties props) {
        Configuracao instance = new Configuracao();
        // With null props nothing is assigned. Numbers stay 0, booleans false, and Long and String
        // fields null, not the Config defaults.
        if (props != null) {
            for (Config item : Config.values()) {
                try {
                    if (props.containsKey(item.propName)) {
                        // props.get returns the stored Object. Values loaded from a file are
                        // Strings, which BeanUtils converts to int, Long or boolean as each setter
                        // needs; for example, "9191" becomes httpPort 9191.
                        BeanUtils.setProperty(instance, item.name, props.get(item.propName));
                    } else {
                        BeanUtils.setProperty(instance, item.name, item.defValue);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    logger.error("Erro", e);
                }
            }
        }
        return instance;
    }

    //Gera um objeto properties de Configuracao com os valores diferentes do padrão
    public Properties toProperties() {
        Properties props = new Properties();
        // Walks the same table in the same order as fromProperties. Keys omitted here fall back to
        // those same defaults when the map is read back.
        for (Config item : Config.values()) {
            try {
                // BeanUtils.getProperty returns the value as a String, so the comparison with
                // defValue is textual. A boolean compares as "true" or "false", and an int as its
                // decimal digits.
                String value = BeanUtils.getProperty(this, item.name);
                // Only non-default values are kept. sleepLow 250 gives "250", which matches and is
                // skipped, while 500 is written as vendaonline.sleep.low=500.
                if (!item.defValue.equals(value)) {
                    props.put(item.propName, value);
                }
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error("Erro", e);
            }
        }
        return props;
    }


    public int getLoja() {
        return loja;
    }

    public void setLoja(int loja) {
        this.loja = loja;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getPedidoDir() {
        return pedidoDir;
    }

    public void setPedidoDir(String pedidoDir) {
        this.pedidoDir = pedidoDir;
    }

    public String getPdvDir() {
        return pdvDir;
    }

    public void setPdvDir(String pdvDir) {
        this.pdvDir = pdvDir;
    }

    public String getEtqDir() {
        return etqDir;
    }

    public void setEtqDir(String etqDir) {
        this.etqDir = etqDir;
    }

    public String getBalancaDir() {
        return balancaDir;
    }

    public void setBalancaDir(String balancaDir) {
        this.balancaDir = balancaDir;
    }

    public String getTerminalDir() {
        return terminalDir;
    }

    public void setTerminalDir(String terminalDir) {
        this.terminalDir = terminalDir;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setProxy(boolean proxy) {
        this.proxy = proxy;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setXmlDir(String xmlDir) {
        this.xmlDir = xmlDir;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public Long getSleepLow() {
        return sleepLow;
    }

    public void setSleepLow(Long sleepLow) {
        this.sleepLow = sleepLow;
    }

    public Long getSleepHigh() {
        return sleepHigh;
    }

    public void setSleepHigh(Long sleepHigh) {
        this.sleepHigh = sleepHigh;
    }

    public Long getSleepError() {
        return sleepError;
    }

    public void setSleepError(Long sleepError) {
        this.sleepError = sleepError;
    }

    public Long getSleepTimeout() {
        return sleepTimeout;
    }

    public void setSleepTimeout(Long sleepTimeout) {
        this.sleepTimeout = sleepTimeout;
    }

    public Long getReaderMaxSize() {
        return readerMaxSize;
    }

    public void setReaderMaxSize(Long readerMaxSize) {
        this.readerMaxSize = readerMaxSize;
    }

    public boolean isHeadless() {
        return headless;
    }

    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getOutrosDir() {
        return outrosDir;
    }

    public void setOutrosDir(String outrosDir) {
        this.outrosDir = outrosDir;
    }

    public int getFileTTL() {
        return fileTTL;
    }

    public void setFileTTL(int fileTTL) {
        this.fileTTL = fileTTL;
    }

    public String getXmlDir() {
        return xmlDir;
    }

    public String getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(String loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public boolean isLoggingFile() {
        return loggingFile;
    }

    public void setLoggingFile(boolean loggingFile) {
        this.loggingFile = loggingFile;
    }

    public String getLoggingCupom() {
        return loggingCupom;
    }

    public void setLoggingCupom(String loggingCupom) {
        this.loggingCupom = loggingCupom;
    }

    public String getLoggingDownload() {
        return loggingDownload;
    }

    public void setLoggingDownload(String loggingDownload) {
        this.loggingDownload = loggingDownload;
    }

    public String getLoggingPedido() {
        return loggingPedido;
    }

    public void setLoggingPedido(String loggingPedido) {
        this.loggingPedido = loggingPedido;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
