/*
 * Shared holder of progress figures and state: sent and queued counters, a general state, the
 * current operation and an error text. XmlCollectorService sets xmlFila every round and adds to
 * xmlEnviados after each successful send. The other fields are plain get/set storage with no
 * checks.
 */
package br.com.alravik.vendaonline.service;

import java.awt.Color;

public class StatusService {

    /**
     * General health states, each pairing a label with a color. Three of them are RED, so only
     * descricao tells them apart.
     */
    public enum TipoEstado {
        OK("OK", Color.GREEN),
        CONFIGURACAO("Obtendo configuração", Color.BLUE),
        SEM_CONEXAO("Sem conexão com o servidor", Color.RED),
        ERRO_INTERNO("Erro Interno / Desconhecido", Color.RED),
        FALHA_ENVIO("Falha de Envio", Color.RED);

        private String descricao;

        private Color cor;

        TipoEstado(final String descricao, final Color cor) {
            this.descricao = descricao;
            this.cor = cor;
        }

        public String getDescricao() {
            return descricao;
        }

        public Color getCor() {
            return cor;
        }

    }

    /**
     * What the process is doing at the moment, each with its own label and color.
     */
    public enum TipoOperacao {
        IDLE("Idle", Color.BLACK),
        VARREDURA("Buscando", Color.GREEN),
        ENVIO("Enviando", Color.BLUE);

        private String descricao;

        private Color cor;

        TipoOperacao(final String descricao, final Color cor) {
            this.descricao = descricao;
            this.cor = cor;
        }

        public String getDescricao() {
            return descricao;
        }

        public Color getCor() {
            return cor;
        }

    }

    private int enviados;

    private int fila;

    /**
     * Grows by the zip item count after each successful XML send, so it adds up across rounds and
     * is never reset here.
     */
    private int xmlEnviados;

    /**
     * Overwritten every collector round with the size of the pending set. It becomes 0 when no
     * store has anything to send.
     */
    private int xmlFila;

    /**
     * Starts as CONFIGURACAO and keeps that value until some caller sets another state.
     */
    private TipoEstado estado = TipoEstado.CONFIGURACAO;

    /**
     * Starts as IDLE until a caller sets another operation.
     */
    private TipoOperacao operacao = TipoOperacao.IDLE;

    private String erro;

    public int getEnviados() {
        return enviados;
    }

    public void setEnviados(final int enviados) {
        this.enviados = enviados;
    }

    public int getFila() {
        return fila;
    }

    public void setFila(final int fila) {
        this.fila = fila;
    }

    public TipoEstado getEstado() {
        return estado;
    }

    public void setEstado(final TipoEstado estado) {
        this.estado = estado;
    }

    public TipoOperacao getOperacao() {
        return operacao;
    }

    public void setOperacao(final TipoOperacao operacao) {
        this.operacao = operacao;
    }

    public String getErro() {
        return erro;
    }

    public void setErro(final String erro) {
        this.erro = erro;
    }

    public int getXmlEnviados() {
        return xmlEnviados;
    }

    public void setXmlEnviados(int xmlEnviados) {
        this.xmlEnviados = xmlEnviados;
    }

    public int getXmlFila() {
        return xmlFila;
    }

    public void setXmlFila(int xmlFila) {
        this.xmlFila = xmlFila;
    }

}
