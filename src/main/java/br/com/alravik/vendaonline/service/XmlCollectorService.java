/*
 * Background thread that finds XML files not yet sent for a store, zips them, uploads the zip and
 * records what was sent. It reads its collaborators from VendaOnlineFactory, so they must be
 * registered before the thread starts. It ends at once if either configured directory is blank,
 * missing or not a directory.
 */
package br.com.alravik.vendaonline.service;

import br.com.alravik.vendaonline.to.Arquivo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlCollectorService extends Thread {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Pauses this thread. An interrupt is logged and only ends the current pause early; the loop
     * in run keeps going.
     */
    private void sleep2(long millis){
        try {
            
            sleep(millis);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    @Override
    public void run() {

        ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);

        FileService fileService = VendaOnlineFactory.getInstance(FileService.class);
        StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
        ERPClienteService erpClienteService = VendaOnlineFactory.getInstance(ERPClienteService.class);

        if ("".equals(configuracaoService.getDataDir())) {
            return;
        }

        if ("".equals(configuracaoService.getXmlDir())) {
            return;
        }


        File dataDir = new File(configuracaoService.getDataDir());
        if (!dataDir.exists() || !dataDir.isDirectory()) {
            return;
        }

        File xmlDir = new File(configuracaoService.getXmlDir());
        if (!xmlDir.exists() || !xmlDir.isDirectory()) {
            return;
        }
        
        logger.info(String.format("Iniciando XmlCollectorService, versao: %s", configuracaoService.getVersion()));

        while (true) {

            List<Integer> lojas = new ArrayList<Integer>();
            Set<Arquivo> listaEnviar = new HashSet<>();
            Set<Arquivo> listaEnviarTotal = null;

            lojas.clear();
            if (configuracaoService.isMultiLoja()) {
                lojas.addAll(fileService.listarLojas(dataDir));
            } else {
                lojas.add(configuracaoService.getLoja());
            }

            int lojaAtual = 0;
            // Stores are scanned in list order, and the loop stops at the first one with pending
            // files. Afterwards lojaAtual refers to that store, or to the last store scanned when
            // none has anything.
            for (int loja : lojas) {
                lojaAtual = loja;
                File dirLoja = configuracaoService.getDiretorioXml(loja);
                listaEnviarTotal = fileService.gerarListaXmlEnviar(loja);
                // Only this filtered set decides whether a store is picked. listaEnviarTotal is
                // kept just for the log line.
                listaEnviar = fileService.filtrarLista(dirLoja, listaEnviarTotal);
                if (listaEnviar.size() > 0) {
                    break;
                }
            }

            // With no store listed, listaEnviar stays empty and this round only pauses.
            statusService.setXmlFila(listaEnviar.size());

            if (listaEnviar.size() > 0) {

                logger.info(String.format("Capture loop: loja: %d total: %d, a enviar: %d", lojaAtual,
                        listaEnviarTotal.size(), listaEnviar.size()));

                File dirLoja = configuracaoService.getDiretorioXml(lojaAtual);

                byte[] zip = fileService.compactar(listaEnviar);
                // A null zip ends run entirely, so no later rounds happen on this thread.
                if (zip == null) {
                    logger.error("zip invalido");
                    return;
                }

                int itens = fileService.countZipItens(zip);
                logger.info(String.format("Enviando XMLs da loja %d: %s", lojaAtual,
                        String.join(", ", listaEnviar.stream()
                                .map(e -> e.toString())
                                .collect(Collectors.toList()))));

                String retorno = erpClienteService.sendCupons2(lojaAtual, zip);

                // An empty string is the only result treated as success. Any other text leads to
                // the long pause, and cupons.dat is left unchanged.
                if ("".equals(retorno)) {

                    logger.info(String.format("Enviado zip com %d XMLs", listaEnviar.size()));

                    // adicionar lista de arquivos enviados
                    File listaFile = new File(dirLoja, "cupons.dat");
                    // Writes the sent set to cupons.dat in the store's XML directory before the
                    // status total is raised.
                    fileService.adicionarLista(listaFile, listaEnviar, false);
                    // Adds the number of entries found in the zip, not the size of the set, so the
                    // total follows what compactar actually packed.
                    statusService.setXmlEnviados(statusService.getXmlEnviados() + itens);
                    sleep2(configuracaoService.getSleepLow());

                } else {
                    logger.error("Falha ao enviar XMLs para o servidor");
                    sleep2(configuracaoService.getSleepHigh());
                }

            } else {
                sleep2(configuracaoService.getSleepHigh());
            }

        }
    }

}
