/*
 * Holds the settings read from vendaonline.properties in the user's tvo folder and the store setup
 * fetched from the ERP, and serves both to the rest of the program through getters. load reads the
 * file into a Configuracao, sets logging levels and checks the configured folders; save writes it
 * back. loadConfiguracaoRemota uses the store number from that Configuracao, so it must run after
 * load. It indexes the remote stores and PDV types and fixes the active type, asking the user when
 * the choice is ambiguous. Getters for PDV-type settings read the type chosen there.
 */
package br.com.alravik.vendaonline.service;

import br.com.alravik.vendaonline.helper.TemplateHelper;
import br.com.alravik.vendaonline.to.Configuracao;
import br.com.alravik.vendaonline.to.ConfiguracaoRemota;
import br.com.alravik.vendaonline.to.ConfiguracaoRemota.Loja;
import br.com.alravik.vendaonline.to.ConfiguracaoRemota.PDV;
import br.com.alravik.vendaonline.to.TipoPdv;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguracaoService {
    
    /**
     * Minimum interface version the ERP must report: validarConfiguracaoRemota rejects an ERP at
     * 1.00 and accepts one at 1.01 or above.
     */
    private static final double VERSAO_INTERFACE = 1.01d;
    public static final String MENSAGEM_TIPO_PDV_NAO_INFORMADO = "Tipo do PDV não informado pelo usuário!";
    public static final boolean DEFAULT_MULTILOJA = false;

    private static final String DIR_PROPERTIES = "tvo";
    
    private static final String NOME_PROPERTIES = "vendaonline.properties";
    private final Logger logger = LoggerFactory.getLogger(
            ConfiguracaoService.class.toString());
    
    /**
     * Keys are Configuracao property names that validateDirs reads by reflection; values are the
     * messages returned for an unusable folder. The LinkedHashMap keeps the messages in this
     * insertion order.
     */
    private static final Map<String, String> DIRS = new LinkedHashMap<String, String>() {{
        put("dataDir", "Pasta de cupons inválida");
        put("pdvDir", "Pasta 'PDV' inválida");
        put("balancaDir", "Pasta 'balança' inválida");
        put("etqDir", "Pasta 'ETQ' inválida");
        put("terminalDir", "Pasta de Terminal de Consultainválida");
        put("pedidoDir", "Pasta de pedidos inválida");
        put("xmlDir", "Pasta de XMLs inválida");
        put("outrosDir", "Pasta 'outros' inválida");
    }};
    
    /**
     * Start time as set by callers; this class only stores it.
     */
    private Date horaInicio;
    private String tipoPdv;
    private Date dataSistema;
    
    private double interfaceVersion = VERSAO_INTERFACE;
    private Configuracao configuracao;
    private ConfiguracaoRemota configuracaoRemota;
    /**
     * Types from the last remote load, keyed by TipoPdv.getTipoPdv(). Two PDVs with the same key
     * collapse into one entry, which changes the size checks in loadConfiguracaoRemota.
     */
    private Map<String, TipoPdv> tiposPdv = new HashMap<String, TipoPdv>();
    /**
     * Set to true whenever loadConfiguracaoRemota picks a type; getDiretorioXml requires it.
     */
    private boolean tipoPdvInformado = false;
    /**
     * Remote stores keyed by lojaKey. Each remote load only adds or replaces entries, so stores
     * from an earlier load stay.
     */
    private Map<Integer, Loja> lojas = new HashMap<Integer, Loja>();
    
    /**
     * Home-folder tvo directory that holds the properties file; it is created when absent. The
     * same folder receives the daily log files set up in configLogging.
     */
    public File getTvoDir() {
        File dir = new File(System.getProperty("user.home"), DIR_PROPERTIES);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }
    
    /**
     * Returns false in three cases: there is no file, reading or parsing fails, or at least one
     * folder fails validateDirs. When there is no file, defaults built from empty Properties are
     * installed so the getters keep working.
     */
    public boolean load() {
        File conf = new File(getTvoDir(), NOME_PROPERTIES);
        if (!conf.exists()) {
            configuracao = Configuracao.fromProperties(new Properties());
            return false;
        }
        
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(conf)) {
            properties.load(fis);
            this.configuracao = Configuracao.fromProperties(properties);
        } catch (Exception e) {
            return false;
        }
        // Logging is set up only after a successful read; the missing-file and failure paths
        // return before touching logback levels.
        configLogging();
        List<String> valid = validateDirs();
        return valid.isEmpty();
    }
    
    /**
     * Returns false when writing fails; the I/O error is logged. Logging is reapplied from the
     * current settings either way.
     */
    public boolean save() {
        File conf = new File(getTvoDir(), NOME_PROPERTIES);
        boolean salvo = true;
        try {
            Properties properties = this.configuracao.toProperties();
            try (FileWriter writer = new FileWriter(conf)) {
                properties.store(writer, MessageFormat.format("Gerado pelo Venda Online em {0,date}", new Date()));
            }
        } catch (IOException exception) {
            logger.error("Erro ao salvar arquivo de properties", exception);
            salvo = false;
        }
        configLogging();
        return salvo;
    }
    
    /**
     * Returns one message per failing folder, in DIRS order. An empty path counts as not
     * configured and is skipped; a set path fails when it doesn't exist or isn't writable.
     * Exceptions from reading a property, including a null value, are swallowed and that folder
     * adds no message.
     */
    public List<String> validateDirs() {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String,String> entry : DIRS.entrySet()) {
            try {
                String value = BeanUtils.getProperty(this.configuracao, entry.getKey());
                if (!value.isEmpty()) {
                    File dir = new File(value);
                    if (!dir.exists() || !dir.canWrite()) {
                        result.add(entry.getValue());
                        logger.error(entry.getValue());
                    }
                }
            } catch (Exception e) {
                
            }
        }
        return result;
    }
    
    /**
     * Applies the configured level to the root logger and three service loggers; logback's
     * Level.valueOf turns an unrecognised name into DEBUG. A file appender is added only when file
     * logging is enabled.
     */
    public void configLogging() {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT")).setLevel(Level.valueOf(this.configuracao.getLoggingLevel()));
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("br.com.alravik.vendaonline.service.CupomCollectorService")).setLevel(Level.valueOf(this.configuracao.getLoggingLevel()));
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("br.com.alravik.vendaonline.service.DownloadArquivosService")).setLevel(Level.valueOf(this.configuracao.getLoggingLevel()));
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("br.com.alravik.vendaonline.service.BaixaPedidosService")).setLevel(Level.valueOf(this.configuracao.getLoggingLevel()));

        // The appender is given no explicit file, so the active file name comes from the rolling
        // pattern. It is attached once; later calls keep it.
        if (this.configuracao.isLoggingFile() && ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT")).getAppender("FILE") == null) {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

            RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();
            fileAppender.setContext(context);
            // The name FILE is what the check above looks up, so renaming it here would attach a
            // new appender on every call.
            fileAppender.setName("FILE");
            TimeBasedRollingPolicy<Object> policy = new TimeBasedRollingPolicy<Object>();
            policy.setContext(context);
            // The doubled percent survives String.format as %d{yyyy-MM-dd}, so logback rolls to
            // one file per day under the home tvo folder; setMaxHistory(30) keeps about thirty of
            // them.
            policy.setFileNamePattern(String.format("%s/tvo/tvo-%%d{yyyy-MM-dd}.log", System.getProperty("user.home")));
            policy.setMaxHistory(30);
            // The policy and the encoder are tied to the appender and started before the appender
            // itself starts, which needs both in place.
            policy.setParent(fileAppender);
            policy.start();
            PatternLayoutEncoder ple = new PatternLayoutEncoder();
            ple.setContext(context);
            ple.setPattern("%d{HH:mm:ss.SSS} %-5level %logger{36} - %msg%n");
            ple.setParent(fileAppender);
            ple.start();
            fileAppender.setRollingPolicy(policy);
            fileAppender.setEncoder(ple);
            fileAppender.start();
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT")).addAppender(fileAppender);
        }
    }
    
    /**
     * Clears the previous remote setup first, so after any failure getConfiguracaoRemota returns
     * null. Returns false when the factory yields no service, the ERP call throws or returns null,
     * or validarConfiguracaoRemota rejects the result.
     */
    public boolean loadConfiguracaoRemota() {
        this.configuracaoRemota = null;
        try {
            ERPClienteService remoteService = VendaOnlineFactory.getInstance(ERPClienteService.class);
            if (remoteService == null) {
                return false;
            }
            this.configuracaoRemota = remoteService.obterConfiguracaoLoja(getLoja());
        } catch (Exception e) {
            logger.error("Erro obtendo configuração da loja.", e);
            return false;
        }
        
        if (this.configuracaoRemota == null) {
            logger.error("Loja não configurada");
            return false;
        }
        
        for (Loja loja : configuracaoRemota.lojas) {
            lojas.put(loja.lojaKey, loja);
        }
        
        // PDV type 86 is detected here through the numeric field, while the branch below skips it
        // by its key string "86".
        boolean temApi = false;
        tiposPdv = new HashMap<String, TipoPdv>();
        if (configuracaoRemota.pdvs != null) {
            for (PDV pdv : configuracaoRemota.pdvs) {
                TipoPdv tipoPdv = new TipoPdv(pdv);
                if (pdv.tipoPdv == 86) {
                    temApi = true;
                }
                tiposPdv.put(tipoPdv.getTipoPdv(), tipoPdv);
            }
        }
        // Choosing the active type: a single non-86 type is taken, 86 plus exactly one other takes
        // the other, and 86 alone is taken. Anything else, such as two types without 86 or three
        // types, opens the selection dialog. Sizes count distinct keys in tiposPdv.
        if (!temApi && tiposPdv.size() == 1) {
            this.tipoPdv = tiposPdv.values().iterator().next().getTipoPdv();
            this.tipoPdvInformado = true;
        } else if (temApi && tiposPdv.size() == 2) {
            for (TipoPdv tipo : tiposPdv.values()) {
                if (tipo.getTipoPdvKey().equals("86")) {
                    continue;
                }
                this.tipoPdv = tipo.getTipoPdv();
                this.tipoPdvInformado = true;
            }
        } else if (temApi && tiposPdv.size() == 1){
            this.tipoPdv = tiposPdv.values().iterator().next().getTipoPdv();
            this.tipoPdvInformado = true;
        } else if (configuracaoRemota.pdvs != null) {
            List<String> tipos = new ArrayList<String>();
            for (PDV pdv : configuracaoRemota.pdvs) {
                tipos.add(pdv.descricao);
            }
            // The dialog lists PDV descriptions, and its answer is used as the tiposPdv key.
            // Cancelling returns null, so no type is set here and validation fails unless a type
            // remains from an earlier load.
            String tipoPdvDescricao = (String) JOptionPane.showInputDialog(
                    null, 
                    "Escolha um PDV", 
                    "Selecao de PDV", 
                    JOptionPane.PLAIN_MESSAGE, 
                    null, 
                    tipos.toArray(), 
                    "");
            if (tipoPdvDescricao != null) {
                TipoPdv tipoPdvEscolhido = tiposPdv.get(tipoPdvDescricao);
                this.tipoPdv = tipoPdvEscolhido.getTipoPdv();
                this.tipoPdvInformado = true;
            }
        }
        return this.validarConfiguracaoRemota(configuracaoRemota);
    }
    
    /**
     * Checks run in order and stop at the first failure. The ERP's store must equal the local
     * store number, its interface version must be at least VERSAO_INTERFACE, and a type must be
     * chosen. The system date is stored only once the first two checks pass.
     */
    private boolean validarConfiguracaoRemota(ConfiguracaoRemota config) {
        // checa loja
        int lojaKey = config.lojaKey;
        if (getLoja() != lojaKey) {
            logger.error("Erro inesperado! Loja do cadastro não confere!");
            return false;
        }
        // checa versão
        if (this.interfaceVersion > config.versaoInterface) {
            logger.error("Versão do Venda Online incompatível com versão do ERP.");
            return false;
        }
        // guarda data do sistema
        this.setDataSistema(config.dataSistema);
        // se tipo PDV não preenchido
        if (this.tipoPdv == null) {           
            logger.error("Erro: Tipo do PDV não informado pelo usuário. Favor reiniciar e escolher um Tipo de PDV!");
            return false;
        }
        return true;
    }
    
    public ConfiguracaoRemota getConfiguracaoRemota() {
        return this.configuracaoRemota;
    }

    /**
     * Returns null until a chosen type is present in tiposPdv.
     */
    public String getTipoPdv() {
        TipoPdv  tipoPdvObjeto = getTipoPdvObjeto();
        if (tipoPdvObjeto != null){
            return tipoPdvObjeto.getTipoPdv();    
        }
        return null;
    }

    /**
     * This getter and the PDV-type getters that follow read from the type picked in
     * loadConfiguracaoRemota.
     */
    public String getFileMask() {
        return getTipoPdvObjeto().getFileMask();
    }

    public String getDateDirFormat() {
        return getTipoPdvObjeto().getDateDirFormat();
    }

    public boolean isDateDir() {
        return getTipoPdvObjeto().isDateDir();
    }
    
    public String getXmlDirFormat() {
        return getTipoPdvObjeto().getXmlDirFormat();
    }
    
    public String getXmlFileMask() {
        return getTipoPdvObjeto().getXmlFileMask();
    }
    
    public Map<Integer, Loja> getLojas() {
        return this.lojas;
    }
    
    public double getInterfaceVersion() {
        return this.interfaceVersion;
    }
        
    public long getSleepLow() {
        return this.configuracao.getSleepLow();
    }

    public long getSleepHigh() {
        return this.configuracao.getSleepHigh();
    }

    public long getSleepTimeout() {
        return this.configuracao.getSleepTimeout();
    }

    public long getSleepError() {
        return this.configuracao.getSleepError();
    }

    public int getFileTTL() {
        return this.configuracao.getFileTTL();
    }

    public long getReaderMaxSize() {
        return this.configuracao.getReaderMaxSize();
    }

    /**
     * Any exception while reading the type, including none being chosen, yields DEFAULT_MULTILOJA.
     */
    public boolean isMultiLoja() {
        try {
            return getTipoPdvObjeto().isMultiloja();
        } catch (Exception e) {
            return DEFAULT_MULTILOJA;
        }
        
    }

    public Date getHoraInicio() {
        return this.horaInicio;
    }

    public void setHoraInicio(Date horaInicio) {
        this.horaInicio = horaInicio;
    }

    public Date getDataSistema() {
        return this.dataSistema;
    }

    public int getLoja() {
        return this.configuracao.getLoja();
    }

    public void setLoja(int loja) {
        this.configuracao.setLoja(loja);
    }

    public String getUrl() {
        return this.configuracao.getUrl();
    }

    public void setUrl(String url) {
        this.configuracao.setUrl(url);
    }

    public String getDataDir() {
        return this.configuracao.getDataDir();
    }

    public void setDataDir(String dataDir) {
        this.configuracao.setDataDir(dataDir);
    }

    public String getPedidoDir() {
        return this.configuracao.getPedidoDir();
    }
    
    public void setPedidoDir(String pedidoDir) {
        this.configuracao.setPedidoDir(pedidoDir);
    }

    public String getPdvDir() {
        return this.configuracao.getPdvDir();
    }

    public String getEtqDir() {
        return this.configuracao.getEtqDir();
    }

    public String getBalancaDir() {
        return this.configuracao.getBalancaDir();
    }

    public String getTerminalDir() {
        return this.configuracao.getTerminalDir();
    }

    public int getHttpPort() {
        return this.configuracao.getHttpPort();
    }

    public int getHttpsPort() {
        return this.configuracao.getHttpsPort();
    }

    public void setHttpsPort(int httpsPort) {
        this.configuracao.setHttpsPort(httpsPort);
    }

    public void setHttpPort(int httpPort) {
        this.configuracao.setHttpPort(httpPort);
    }

    public boolean isHeadless() {
        return this.configuracao.isHeadless();
    }

    public boolean isDelete() {
        return this.configuracao.isDelete();
    }

    public void setDelete(boolean delete) {
        this.configuracao.setDelete(delete);
    }

    public String getProxyPassword() {
        return this.configuracao.getProxyPassword();
    }

    public String getProxyUsername() {
        return this.configuracao.getProxyUsername();
    }

    public String getProxyUrl() {
        return this.configuracao.getProxyUrl();
    }

    public int getProxyPort() {
        return this.configuracao.getProxyPort();
    }

    public Boolean isProxy() {
        return this.configuracao.isProxy();
    }

    public void setProxyPassword(String proxyPassword) {
        this.configuracao.setProxyPassword(proxyPassword);
    }

    public void setProxyUsername(String proxyUsername) {
        this.configuracao.setProxyUsername(proxyUsername);
    }

    public void setProxyUrl(String proxyUrl) {
        this.configuracao.setProxyUrl(proxyUrl);
    }

    public void setProxyPort(int proxyPort) {
        this.configuracao.setProxyPort(proxyPort);
    }
    
    public void setProxy(Boolean proxy) {
        this.configuracao.setProxy(proxy);
    }
    
    public void setPdvDir(String path) {
        this.configuracao.setPdvDir(path);
    }
    
    public void setEtqDir(String etqPath) {
        this.configuracao.setEtqDir(etqPath);
    }
    
    public void setBalancaDir(String path) {
        this.configuracao.setBalancaDir(path);
    }
    
    public void setTerminalDir(String path) {
        this.configuracao.setTerminalDir(path);
    }
        
    public void setDataSistema(Date dataSistema) {
        this.dataSistema = dataSistema;
    }

    public void setHeadless(boolean headless) {
        this.configuracao.setHeadless(headless);
    }

    public String getPassword() {
        return this.configuracao.getPassword();
    }

    public void setPassword(String password) {
        this.configuracao.setPassword(password);
    }
    
    public boolean isTipoPdvInformado() {
        return this.tipoPdvInformado;
    }
    
    public String getOutrosDir(){
        return this.configuracao.getOutrosDir();
    }
    
    public void setOutrosDir(String outrosDir){
        this.configuracao.setOutrosDir(outrosDir);
    }
    
    public String getXmlDir(){
        return this.configuracao.getXmlDir();
    }

    public void setXmlDir(String xmlDir)  {
        this.configuracao.setXmlDir(xmlDir);
    }
    
    
    /**
     * Null when no type is chosen or the chosen key is absent from the current tiposPdv map.
     */
    private TipoPdv getTipoPdvObjeto() {
        TipoPdv tipoPdv = null;
        if (this.tipoPdv != null){
            tipoPdv = this.tiposPdv.get(this.tipoPdv);            
        }
        return tipoPdv;
    }

    /**
     * Reads the Version attribute from the manifest of the jar that contains Main. When the
     * classes come from a folder rather than a jar, the connection is not a JarURLConnection and
     * "0.0.1" is returned. An I/O error gives "0.0.0", and a manifest without that attribute gives
     * null.
     */
    public String getVersion() {
        URL jarResource = getClass().getClassLoader().getResource("br/com/alravik/vendaonline/Main.class");

        try {
            URLConnection openConnection = jarResource.openConnection();
            if (!(openConnection instanceof JarURLConnection)) {
                return "0.0.1";
            }
            JarURLConnection connection = (JarURLConnection) openConnection;

            Manifest manifest = connection.getManifest();

            return manifest.getMainAttributes().getValue("Version");
        } catch (IOException e) {
            logger.error("Erro obtendo versao", e);
            return "0.0.0";
        }
    }

    /**
     * Sets JVM-wide system properties, so every later HTTP connection in the process uses the
     * proxy. The user and password are set only when the username is non-blank, and nothing is
     * removed when the proxy is off.
     */
    public void initProxy() {
        if (isProxy()) {
            Properties props = System.getProperties();

            props.put("http.proxyHost", this.getProxyUrl());
            props.put("http.proxyPort", String.valueOf(this.getProxyPort()));

            if (this.getProxyUsername() != null && !this.getProxyUsername().trim().isEmpty()) {
                props.put("http.proxyUser", this.getProxyUsername());
                props.put("http.proxyPassword", this.getProxyPassword());
            }
        }
    }
    
    /**
     * Returns the local host address, or an empty string when the local host cannot be resolved.
     */
    public String getIPAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.error("Erro obtendo host", e);
        }
        return "";
    }

    /**
     * Same fallback as getIPAddress: an empty string when the local host cannot be resolved.
     */
    public String getHostname() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            return ip.getHostName();
        } catch (UnknownHostException e) {
            logger.error("Erro obtendo host", e);
        }
        return "";
    }

    public Configuracao getConfiguracao() {
        return configuracao;
    }
    
    /**
     * Resolves the XML folder for a store by filling the chosen type's XML folder template and
     * placing the result under xmlDir. Returns null when no type is chosen, the store is unknown
     * or the resulting folder does not exist.
     */
    public File getDiretorioXml(int lojaKey) {
        if (this.tipoPdvInformado && this.lojas.containsKey(lojaKey)) {
            Loja loja = this.lojas.get(lojaKey);
            TipoPdv pdv = this.tiposPdv.get(this.tipoPdv);
            Map<String,Object> params = new HashMap<String, Object>();
            // The current time is passed, so a date-based template resolves to the folder for the
            // moment of the call.
            params.put("date", new Date());
            params.put("lojaKey", lojaKey);
            // Left-pads the CNPJ with zeros to 14 characters, e.g. 1234 becomes 00000000001234; a
            // longer value is left as is.
            params.put("cnpj", String.format("%14s", loja.cnpj).replace(' ', '0'));
            String dir = TemplateHelper.format(pdv.getXmlDirFormat(), params);
            File result = new File(this.configuracao.getXmlDir(), dir);
            if (result.exists() && result.isDirectory()) {
                return result;
            }
            return null;
        }
        return null;
    }
    
}
