/*
 * Mutable holder for one PDV regex string, set and read directly.
 */
package br.com.alravik.vendaonline.to;

public class RegexGeracaoPrecos {
	private String regexPdv;

	public String getRegexPdv() {
		return regexPdv;
	}

	public void setRegexPdv(String regexPdv) {
		this.regexPdv = regexPdv;
	}
}
