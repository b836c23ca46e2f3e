/*
 * Holds a price file's url, name and keys, plus four lists of regular expressions that map a file
 * name to a directory from ConfiguracaoService. getDir checks the lists in a fixed order and
 * returns the directory for the first list that matches, or null if none do.
 */
package br.com.alravik.vendaonline;

import br.com.alravik.vendaonline.service.ConfiguracaoService;

import java.util.ArrayList;
import java.util.List;

public class DownloadArquivoPreco {
	private String url;
	private String nome;
	private int arquivoKey;
	private int lojaKey;
	/**
	 * The lists are final and their getters return the fields themselves, so callers fill them
	 * through those getters.
	 */
	private final List<String> regexPdv = new ArrayList<>();
	private final List<String> regexEtq = new ArrayList<>();
	private final List<String> regexBalanca = new ArrayList<>();
	private final List<String> regexConsulta = new ArrayList<>();
	
	public String getUrl() {
		return url;
	}
	public String getNome() {
		return nome;
	}
	public int getArquivoKey() {
		return arquivoKey;
	}
	public List<String> getRegexPdv() {
		return regexPdv;
	}
	public List<String> getRegexEtq() {
		return regexEtq;
	}
	public List<String> getRegexBalanca() {
		return regexBalanca;
	}
	public List<String> getRegexConsulta() {
		return regexConsulta;
	}
	public int getLojaKey() {
		return lojaKey;
	}
	/**
	 * Order decides ties: a name matching both regexPdv and regexEtq gets getPdvDir.
	 */
	public String getDir(ConfiguracaoService configuracaoService,String name) {
		if(matches(name,regexPdv)) {
			return configuracaoService.getPdvDir();
		}
		if(matches(name,regexEtq)) {
			return configuracaoService.getEtqDir();
		}
		if(matches(name,regexBalanca)) {
			return configuracaoService.getBalancaDir();
		}
		if(matches(name,regexConsulta)) {
			return configuracaoService.getTerminalDir();
		}
		return null;
	}
	private boolean matches(String name, List<String> regexes) {
		for(String regex:regexes) {
			// String.matches needs the whole name to match, so "b" does not match "abc" but
			// ".*b.*" does.
			if(name.matches(regex)) {
				return true;
			}
		}
		return false;
	}	
}
