package br.com.alravik.vendaonline.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class UpdateService {

    private static final String VERSION = "version";

    /**
     * Returns true only when the jar version is known, the remote file has a version key and both
     * values are equal. Every other case gives false.
     */
    public boolean verifyUpdate() throws IOException {
        //Recupera a versão do do .jar que está sendo executado
        if (getJarVersion() != null) {
            // gera as propriedades com a versão fixada em um arquivo remoto
            Properties props = getRemoteProperties();
            // getJarVersion is read a second time here, and the comparison is exact string
            // equality.
            if (props.containsKey(VERSION)) {
                //Verifica se há um diferença entre a versão remota com a versão atual do .jar
                return (props.get(VERSION).equals(getJarVersion()));
            }
        }
        return false;
    }

    /**
     * Download and parse failures propagate as IOException. Each call creates a new temporary
     * file and deletes it once read.
     */
    public Properties getRemoteProperties() throws IOException {
        URL url = new URL("http://updates.example/version.properties");
        File temp = File.createTempFile("temp", ".txt");
        FileUtils.copyURLToFile(url, temp);
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(temp);
            props.load(is);
        } finally {
            if (is != null) {
                is.close();
            }
            temp.delete();
        }
        return props;
    }

    /**
     * Método para recuperar a versão do .jar
     */
    public String getJarVersion() throws IOException { 
    	 Properties props = new Properties();  
         // With no such resource, props stays empty and this returns null, which verifyUpdate
         // treats as no version.
         try (InputStream pom = this.getClass().getResourceAsStream("/META-INF/maven/br.com.alravik/vendaonline/pom.properties")) {
             if (pom != null ) { 
                 props.load(pom);
             }
         }

         return props.getProperty("version"); 
    }

}
