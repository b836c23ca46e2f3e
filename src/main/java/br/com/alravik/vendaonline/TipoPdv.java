/*
 * Mutable bean describing a point-of-sale type: its key, name, optional date-directory format,
 * file mask and whether it serves several stores.
 */
package br.com.alravik.vendaonline;

public class TipoPdv {

	private String tipoPdvKey;
	private String tipoPdv;
	private String dateDirFormat;
	private String fileMask;
	private boolean multiloja;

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
	 * Derived rather than stored: any non-null dateDirFormat counts as enabled, so setting the
	 * format to null is the only way to turn it off.
	 */
	public boolean isDateDir() {
		return dateDirFormat != null;
	}

	@Override
	public String toString() {
		// Prints every field plus the derived isDateDir value; null fields appear as the text
		// null.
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
		sb.append(", isDateDir: ");
		sb.append(isDateDir());
		return sb.toString();
	}
}
