/*
 * Mutable snapshot of a running process's state for display: sent and queued counts, kept
 * separately for regular items and XML, current state, operation and error text, free and used
 * memory, version text, start and current times and the multi-store flag. The fields are
 * package-private, so code in the same package can write them directly without the setters.
 * Nothing here fills the fields: numbers start at 0, the flag at false and the texts at null until
 * the setters are called.
 */
package br.com.alravik.vendaonline.to;

public class Status {
	/**
	 * Regular and XML counters are independent pairs; updating one pair does not touch the other.
	 */
	int enviados;
	int fila;
	int xmlEnviados;
	int xmlFila;
	String estado;
	String operacao;
	String erro;
	/**
	 * Memory and time values are stored as given; this class fixes no unit.
	 */
	long memFree;
	long memUsed;
	String versao;
	double intName;
	long horaInicio;
	long horaAtual;
	boolean multiloja;
	
	public int getEnviados() {
		return enviados;
	}
	
	public void setEnviados(int enviados) {
		this.enviados = enviados;
	}
	
	public int getFila() {
		return fila;
	}
	
	public void setFila(int fila) {
		this.fila = fila;
	}
	
	public String getEstado() {
		return estado;
	}
	
	public void setEstado(String estado) {
		this.estado = estado;
	}
	
	public String getOperacao() {
		return operacao;
	}
	
	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}

	public long getHoraInicio() {
		return horaInicio;
	}

	public void setHoraInicio(long horaInicio) {
		this.horaInicio = horaInicio;
	}

	public long getHoraAtual() {
		return horaAtual;
	}

	public void setHoraAtual(long horaAtual) {
		this.horaAtual = horaAtual;
	}

	public String getErro() {
		return erro;
	}

	public void setErro(String erro) {
		this.erro = erro;
	}

	public long getMemFree() {
		return memFree;
	}

	public void setMemFree(long memFree) {
		this.memFree = memFree;
	}

	public long getMemUsed() {
		return memUsed;
	}

	public void setMemUsed(long memUsed) {
		this.memUsed = memUsed;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public double getIntName() {
		return intName;
	}

	public void setIntName(double intName) {
		this.intName = intName;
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

	public boolean isMultiloja() {
		return multiloja;
	}

	public void setMultiloja(boolean multiloja) {
		this.multiloja = multiloja;
	}
	
}
