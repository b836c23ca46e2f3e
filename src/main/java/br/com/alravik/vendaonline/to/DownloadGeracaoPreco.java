/*
 * Read-only description of a downloadable file for a store: its name, file and store keys, URL,
 * numeric file type, and five lists of single-string regex holders, one list per target kind (PDV,
 * scale, label, query terminal, client). Neither the class nor its nested holders have setters or
 * constructors with arguments, so nothing in this code assigns the fields and they stay null, or 0
 * for tipoArquivo, unless filled from outside normal method calls.
 */
package br.com.alravik.vendaonline.to;

import java.net.URL;
import java.util.List;

//TODO: Refatorar as classes abaixo para apenas uma
public class DownloadGeracaoPreco {
	private String nome;
	
	private Integer arquivoKey;
	
	private Integer lojaKey;
	
	private URL url;
	
	/**
	 * Primitive int, so an absent value reads as 0 rather than null, unlike the Integer keys
	 * above.
	 */
	private int tipoArquivo;
	
	public static class RegexGeracaoPreco{
		private String regexPdv;


		public String getRegexPdv() {
			return regexPdv;
		}
	}
	
	public static class RegexGeracaoBalanca{
		private String regexBalanca;

		public String getRegexBalanca() {
			return regexBalanca;
		}
	}
	

	public static class RegexGeracaoEtq{
		private String regexEtq;


		public String getRegexEtq() {
			return regexEtq;
		}
	}
	
	
	public static class RegexGeracaoTerminalDeConsulta{
		private String regexTerminalDeConsulta;


		public String getRegexTerminalDeConsulta() {
			return regexTerminalDeConsulta;
		}
	}
	
	
	public static class RegexGeracaoCliente{
		private String regexCliente;


		public String getRegexCliente() {
			return regexCliente;
		}
	}
	
	/**
	 * Each getter returns the list field itself, so a caller that changes the returned list
	 * changes this object.
	 */
	private List<RegexGeracaoPreco> regexGeracaoPrecos;
	
	private List<RegexGeracaoBalanca> regexGeracaoBalancas;
	
	private List<RegexGeracaoEtq> regexGeracaoEtqs;
	
	private List<RegexGeracaoTerminalDeConsulta> regexGeracaoTerminalDeConsultas;
	
	private List<RegexGeracaoCliente> regexGeracaoCliente;


	public String getNome() {
		return nome;
	}


	public Integer getArquivoKey() {
		return arquivoKey;
	}


	public Integer getLojaKey() {
		return lojaKey;
	}


	public URL getUrl() {
		return url;
	}


	public int getTipoArquivo() {
		return tipoArquivo;
	}


	public List<RegexGeracaoPreco> getRegexGeracaoPrecos() {
		return regexGeracaoPrecos;
	}


	public List<RegexGeracaoBalanca> getRegexGeracaoBalancas() {
		return regexGeracaoBalancas;
	}


	public List<RegexGeracaoEtq> getRegexGeracaoEtqs() {
		return regexGeracaoEtqs;
	}


	public List<RegexGeracaoTerminalDeConsulta> getRegexGeracaoTerminalDeConsultas() {
		return regexGeracaoTerminalDeConsultas;
	}


	public List<RegexGeracaoCliente> getRegexGeracaoCliente() {
		return regexGeracaoCliente;
	}
	
}
