/*
 * Copies pending order files for the configured store from the ERP service into the local orders
 * folder, then removes each copied file from the server. baixarPedidos reads the folder and store
 * number from ConfiguracaoService, lists the files and downloads each one. It passes the bytes to
 * gravaArquivo, which refuses names that resolve outside the folder, keeps any file already
 * present and writes the rest.
 */
package br.com.alravik.vendaonline.service;

import br.com.alravik.tec.web.hessian.ArquivoTO;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaixaPedidosService {
    
    private static final Logger logger = LoggerFactory.getLogger(BaixaPedidosService.class);

    /**
     * File type requested from listArquivos.
     */
    private static final int TIPO_PEDIDO = 10;
    
    public void baixarPedidos(){
        ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        ERPClienteService erpClienteService = VendaOnlineFactory.getInstance(ERPClienteService.class);
        final String pedidoDir = configuracaoService.getPedidoDir();
        final int loja = configuracaoService.getLoja();
        
        // An empty or missing folder ends the run before any server call, so nothing is listed or
        // deleted.
        if("".equals(pedidoDir) || !new File(pedidoDir).exists()){
            return;
        }
        final ArquivoTO[] arquivos = erpClienteService.listArquivos(loja, TIPO_PEDIDO);
        for (ArquivoTO arquivo : arquivos) {
            logger.info(String.format("Obtendo pedido - %s", arquivo.getNome()));
            byte[] dados = erpClienteService.getArquivo(arquivo.getArquivoKey());
            // The server copy is deleted only after the local write succeeds or the file is
            // already there. A failed download or write leaves the copy for the next run.
            if(dados != null && gravaArquivo(pedidoDir, arquivo, dados)) {
                erpClienteService.deleteArquivo(arquivo.getArquivoKey());
            }
        }
    }

    private boolean gravaArquivo(final String pedidoDir, final ArquivoTO arquivo, final byte[] dados) {
        final File dir = new File(pedidoDir);
        final File file = new File(dir, arquivo.getNome());
       
       // A path that exists but is not a directory returns false, so the server copy stays.
       if(!dir.isDirectory()){
           return false;
       }
       try {
           if(!dentroDoDiretorio(dir, file)) {
               logger.warn(String.format("Nome de arquivo inválido: %s", arquivo.getNome()));
               return false;
           }
       } catch (IOException e) {
           logger.warn(String.format("Não foi possível salvar o arquivo: %s", arquivo.getNome()), e);
           return false;
       }
       // An existing local file counts as success and is not overwritten, so the server copy is
       // still deleted.
       if(file.exists()){
           return true;
       }
       try {
        FileUtils.writeByteArrayToFile(file, dados);
    } catch (IOException e) {
        logger.warn(String.format("Não foi possível salvar o arquivo: %s", arquivo.getNome()), e);
        return false;
    }
       return true;
    }

    private static boolean dentroDoDiretorio(final File dir, final File file) throws IOException {
        final String base = dir.getCanonicalPath();
        // Canonical paths resolve ".." and links, so a name like "../x" lands outside the folder
        // and fails. The trailing separator stops a sibling such as /pedidos2 from matching base
        // /pedidos.
        final String prefixo = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefixo);
    }
}
