/*
 * Describes a PDV type: its text key, description, directory and file patterns for regular and XML
 * files, and a multi-store flag. An instance is either created empty and filled through setters,
 * or copied field by field from a ConfiguracaoRemota.PDV. Whether the type uses dated directories
 * is not stored but derived each time from the directory pattern, and toString reports that
 * derived value together with the main fields.
 */
package br.com.alravik.vendaonline.to;

public class TipoPdv {
	private String tipoPdvKey;
	private String tipoPdv;
	private String dateDirFormat;
	private String fileMask;
	private boolean multiloja;
	private String xmlDirFormat;
	private String xmlFileMask;
	
	public TipoPdv() {
	}
	
	/**
	 * Constrói um TipoPdv a partir de uma PDV, imporantando as configuração
	 * de um diretório de arquivos.
	 */
	public TipoPdv(ConfiguracaoRemota.PDV pdv) {
		// String.valueOf turns the remote type field into the text key; a null pdv fails here with
		// a NullPointerException before any field is set.
		tipoPdvKey = String.valueOf(pdv.tipoPdv);
		tipoPdv = pdv.descricao;
		dateDirFormat = pdv.patternDiretorio;
		fileMask = pdv.patternArquivo;
		multiloja = pdv.multiloja;
		xmlDirFormat = pdv.patternDiretorioXml;
		xmlFileMask = pdv.patternArquivoXml;
	}
	
	public String getTipoPdvKey() {
		return tipoPdvKey;
	}
	public void setTipoPdvKey(String tipoPdvKey) {
		this.tipoPdvKey = tipoPdvKey;
	}
	public String getTipoPdv() {
		return tipoPdv;
	}
	public void setTipoPdv(String tipoPdv) {
		this.tipoPdv = tipoPdv;
	}
	public String getDateDirFormat() {
		return dateDirFormat;
	}
	public void setDateDirFormat(String dateDirFormat) {
		this.dateDirFormat = dateDirFormat;
	}
	public String getFileMask() {
		return fileMask;
	}
	public void setFileMask(String fileMask) {
		this.fileMask = fileMask;
	}

	public boolean isMultiloja() {
		return multiloja;
	}

	public void setMultiloja(boolean multiloja) {
		this.multiloja = multiloja;
	}

	/**
	 * Retorna se o tipo de PDV é baseado em diretório.
	 */
	public boolean isDateDir() {
		// Only the presence of a pattern matters here; its content is not checked.
		return dateDirFormat != null;
	}

	public String getXmlDirFormat() {
		return xmlDirFormat;
	}

	public void setXmlDirFormat(String xmlDirFormat) {
		this.xmlDirFormat = xmlDirFormat;
	}

	public String getXmlFileMask() {
		return xmlFileMask;
	}

	public void setXmlFileMask(String xmlFileMask) {
		this.xmlFileMask = xmlFileMask;
	}

	@Override
	public String toString() {
		//TODO: Cuidar para não fazer excessivos concatenamentos de String
		StringBuffer sb = new StringBuffer();
		sb.append("tipoPdvKey: ");
		sb.append(tipoPdvKey);
		sb.append(", tipoPdv: ");
		sb.append(tipoPdv);
		sb.append(", dateDirFormat: ");
		sb.append(dateDirFormat);
		sb.append(", fileMask: ");
		sb.append(fileMask);
		sb.append(", multiloja: ");
		sb.append(multiloja);
		// Calls the derived check so the output shows whether dateDirFormat is set.
		sb.append(", isDateDir: ");
		sb.append(isDateDir());				
		return sb.toString();
	}
}
