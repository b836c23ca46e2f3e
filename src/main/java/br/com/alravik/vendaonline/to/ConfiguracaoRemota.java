/*
 * Public-field data holder with no behaviour. It groups a store key, a version number, a date, a
 * list of PDV entries with file and directory patterns and a multi-store flag, and a list of Loja
 * entries pairing a key with a CNPJ.
 */
package br.com.alravik.vendaonline.to;

import java.util.Date;
import java.util.List;

public class ConfiguracaoRemota {

    public static class PDV {

        public int tipoPdv;
        public String descricao;
        public String patternArquivo;
        public String patternDiretorio;
        public boolean multiloja;
        public String patternArquivoXml;
        public String patternDiretorioXml;

    }

    public static class Loja {

        public int lojaKey;
        public String cnpj;

    }

    public int lojaKey;
    public double versaoInterface;
    public Date dataSistema;
    public List<PDV> pdvs;
    public List<Loja> lojas;

}
