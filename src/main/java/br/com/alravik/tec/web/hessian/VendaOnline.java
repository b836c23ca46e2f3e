/*
 * Remote store-facing contract: store configuration and ping by store code, zipped coupon upload,
 * and listing, downloading or deleting stored files by key.
 */
package br.com.alravik.tec.web.hessian;

import br.com.alravik.tec.exception.TecException;

import java.util.Properties;

public interface VendaOnline {

	Properties obterConfiguracaoLoja(int codigoLoja) throws TecException;

	String ping(int codigoLoja) throws TecException;

	String sendCupons(byte[] zip, int codigoLoja) throws TecException;

	ArquivoTO[] listArquivos(int lojaKey, int typeKey);

	byte[] getArquivo(int arquivoKey);

	void deleteArquivo(int arquivoKey);
}
