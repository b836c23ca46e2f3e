package br.com.alravik.tec.web.hessian;

/**
 * A file kept by the ERP for a store (orders, for one), as listArquivos lists it. Jackson fills
 * the private fields through the getters' names.
 */
public class ArquivoTO {

	private int arquivoKey;

	private String nome;

	public int getArquivoKey() {
		return arquivoKey;
	}

	public String getNome() {
		return nome;
	}
}
