/*
 * Background thread that pulls files from the ERP server into the local directories set in the
 * configuration. run first asks getTiposArquivos which file type codes apply; if none do, the
 * thread ends. Otherwise it loops forever: execPing checks the server, rate-limited through
 * lastPing, and retries until it answers. The pending downloads are then listed and each URL is
 * fetched with the ERP client's OkHttpClient. Each zip entry is written to the directory chosen by
 * getPath, and the file is confirmed on the server before the thread sleeps DELAY.
 */
package br.com.alravik.vendaonline.service;

import br.com.alravik.vendaonline.to.DownloadGeracaoPreco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadArquivosService extends Thread {

    /**
     * Pause between polling rounds, in milliseconds: 30000 ms is 30 seconds.
     */
    private static final long DELAY = 30000;

    /**
     * File type codes sent to listarArquivosDownload and compared with getTipoArquivo() in the
     * getPath switch.
     */
    private final static int TIPO_ATUALIZACAO = 3;
    private final static int TIPO_BALANCA = 43;
    private final static int TIPO_ETQ = 44;
    private final static int TIPO_PRECO = 45;
    private final static int TIPO_TERMINAL = 46;
    private final static int TIPO_CLIENTE = 47;
    private final static int TIPO_OUTROS = 48;

    private static final Logger logger = LoggerFactory.getLogger(DownloadArquivosService.class);

    /**
     * Time in milliseconds of the last successful ping; starting at 0 makes the first non-forced
     * execPing always reach the server.
     */
    private long lastPing = 0;

    /**
     * A directory counts as configured only when it is non-null and non-empty. The PDV directory
     * alone enables three types (price, client, update); each other directory enables one. An
     * empty result makes run return before its loop.
     */
    List<Integer> getTiposArquivos() {
        ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        List<Integer> result = new ArrayList<Integer>();

        if ((configuracaoService.getPdvDir() != null) && (configuracaoService.getPdvDir().length() > 0)) {
            result.add(TIPO_PRECO);
            result.add(TIPO_CLIENTE);
            result.add(TIPO_ATUALIZACAO);
        }
        if ((configuracaoService.getBalancaDir() != null) && (configuracaoService.getBalancaDir().length() > 0)) {
            result.add(TIPO_BALANCA);
        }
        if ((configuracaoService.getEtqDir() != null) && (configuracaoService.getEtqDir().length() > 0)) {
            result.add(TIPO_ETQ);
        }
        if ((configuracaoService.getTerminalDir() != null) && (configuracaoService.getTerminalDir().length() > 0)) {
            result.add(TIPO_TERMINAL);
        }
        if ((configuracaoService.getOutrosDir() != null) && (configuracaoService.getOutrosDir().length() > 0)) {
            result.add(TIPO_OUTROS);
        }

        return result;
    }

    /**
     *
     * Define o tipo de arquivo de acordo com o filtro de regex.
     *
     * @param tipoArquivo
     * @param filename
     * @return
     */
    File getPath(DownloadGeracaoPreco tipoArquivo, String filename) {
        ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        String path = null;

        // For the update type every regex group is checked in order, and a later match overwrites
        // path. A name matching both a PDV regex and a scale regex therefore goes to the scale
        // directory. Each break leaves only its own for loop, not the switch.
        switch (tipoArquivo.getTipoArquivo()) {
            case TIPO_ATUALIZACAO:
                for (DownloadGeracaoPreco.RegexGeracaoPreco regexGeracaoPreco : tipoArquivo.getRegexGeracaoPrecos()) {
                    if (filename.matches(regexGeracaoPreco.getRegexPdv())) {
                        path = configuracaoService.getPdvDir();
                        break;
                    }
                }
                for (DownloadGeracaoPreco.RegexGeracaoBalanca regexGeracaoBalanca: tipoArquivo.getRegexGeracaoBalancas()) {
                    if (filename.matches(regexGeracaoBalanca.getRegexBalanca())) {
                        path = configuracaoService.getBalancaDir();
                        break;
                    }
                }
                for (DownloadGeracaoPreco.RegexGeracaoEtq regexGeracaoEtq : tipoArquivo.getRegexGeracaoEtqs()) {
                    if (filename.matches(regexGeracaoEtq.getRegexEtq())) {
                        path = configuracaoService.getEtqDir();
                        break;
                    }
                }
                for (DownloadGeracaoPreco.RegexGeracaoTerminalDeConsulta regexGeracaoTerminal: tipoArquivo.getRegexGeracaoTerminalDeConsultas()) {
                    if (filename.matches(regexGeracaoTerminal.getRegexTerminalDeConsulta())) {
                        path = configuracaoService.getTerminalDir();
                        break;
                    }
                }
                for (DownloadGeracaoPreco.RegexGeracaoCliente regexGeracaoCliente : tipoArquivo.getRegexGeracaoCliente()) {
                    if (filename.matches(regexGeracaoCliente.getRegexCliente())) {
                        path = configuracaoService.getPdvDir();
                        break;
                    }
                }
                break;
            case TIPO_BALANCA:
                path = configuracaoService.getBalancaDir();
                break;
            case TIPO_ETQ:
                path = configuracaoService.getEtqDir();
                break;
            case TIPO_PRECO:
            case TIPO_CLIENTE:
                path = configuracaoService.getPdvDir();
                break;
            case TIPO_TERMINAL:
                path = configuracaoService.getTerminalDir();
                break;
            case TIPO_OUTROS:
                path = configuracaoService.getOutrosDir();
                break;
            default:
                path = null;
                break;
        }

        // A null or empty directory gives null, which run treats as an entry to ignore.
        return path != null && !"".equals(path) ? new File(path) : null;
    }

    /**
     * Faz a thread dormir
     *
     * @param time
     */
    private void sleep1(long time) {
        try {
            // The interruption is swallowed, so an interrupt only cuts the current pause short and
            // the loop goes on.
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Executa ping ao servidor com um timeout
     *
     * @param force
     */
    private void execPing(boolean force) {
        final ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        final ERPClienteService erpClienteService = VendaOnlineFactory.getInstance(ERPClienteService.class);
        final StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);

        // Without force, the server is skipped while less than getSleepTimeout ms have passed
        // since the last success. Example: lastPing 10000, timeout 60000, now 50000; 50000 <
        // 70000, so it returns.
        if (!force) {
            long now = System.currentTimeMillis();
            // Se não deu o timeout, nao tenta conectar o servidor
            if (now < (lastPing + configuracaoService.getSleepTimeout())) {
                return;
            }
        }

        boolean pingOk = false;
        // Retries without limit, sleeping getSleepError between tries, so the thread blocks here
        // while the server is unreachable. The date returned by ping2 is not used.
        while (!pingOk) {
            try {
                erpClienteService.ping2(configuracaoService.getLoja());
                pingOk = true;
            } catch (Exception e) {
                logger.error("Erro conectando servidor");
                sleep1(configuracaoService.getSleepError());
            }
        }
        // Updated only after a successful ping, so failures never start a new timeout window.
        lastPing = System.currentTimeMillis();
    }

    @Override
    public void run() {
        final ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        final ERPClienteService clienteService = VendaOnlineFactory.getInstance(ERPClienteService.class);
        // Read once for the listing call, while the directory checks below call isMultiLoja again
        // for each file.
        final boolean multiLoja = configuracaoService.isMultiLoja();
        final List<Integer> tiposArquivos = getTiposArquivos();
        final OkHttpClient client = clienteService.getClient();

        // nao ha nada o que ouvir...
        if (tiposArquivos.size() == 0) {
            return;
        }

        logger.info(String.format("Iniciando DownloadArquivosService, versao: %s",
                configuracaoService.getVersion()));
        while (true) {
            logger.trace("Baixando Arquivos de preço");

            // Verifica a conexao com o servidor
            execPing(false);

            List<DownloadGeracaoPreco> listaArquivos;
            // In multi-store mode store 0 is passed instead of the configured store, and each
            // result's getLojaKey picks the store subfolder.
            if (multiLoja) {
                listaArquivos = clienteService.listarArquivosDownload(0, tiposArquivos);
            } else {
                listaArquivos =  clienteService.listarArquivosDownload(configuracaoService.getLoja(), tiposArquivos);
            }

            for (DownloadGeracaoPreco arquivo : listaArquivos) {
                // Verifica se o diretorio existe, antes de fazer o download
                File pdvDir = null;
 
                // When a PDV directory is configured, the whole file is skipped unless that
                // directory, or its store subfolder in multi-store mode, exists. A skipped file is
                // not marked as downloaded. With no PDV directory, pdvDir stays null and no check
                // is made.
                if (configuracaoService.getPdvDir() != null && !"".equals(configuracaoService.getPdvDir())) {
                    pdvDir = new File(configuracaoService.getPdvDir());
                    if (configuracaoService.isMultiLoja()) {
                        pdvDir = new File(pdvDir, String.valueOf(arquivo.getLojaKey()));
                    }
                }

                if (pdvDir != null && !pdvDir.exists()) {
                    continue;
                }

                logger.info(String.format("Baixando: %s", arquivo.getNome()));
                Response response = null;
                try {
                    Request request = new Request.Builder().url(arquivo.getUrl()).build();

                    // The response is closed in the finally block on every path, including thrown
                    // exceptions.
                    response = client.newCall(request).execute();
                    switch (response.code()) {
                        case 200:
                            // Entries are read one after another; copyLarge reads the current
                            // entry to its end, and getNextEntry then moves to the next one.
                            ZipInputStream zis = new ZipInputStream(response.body().byteStream());
                            ZipEntry entry;
                            while ((entry = zis.getNextEntry()) != null) {
                                logger.trace(String.format("Processando %s", entry.getName()));
                                File dir = getPath(arquivo, entry.getName());

                                // Ignorar arquivo nao mapeado
                                if (dir == null) {
                                    continue;
                                }
                                if (configuracaoService.isMultiLoja()) {
                                    dir = new File(dir, String.valueOf(arquivo.getLojaKey()));
                                }
                                // Target directories are never created; an entry whose directory
                                // is missing is skipped without a log line.
                                if (!dir.exists()) {
                                    continue;
                                }

                                File file = new File(dir, entry.getName());
                                // Ignorar entradas que apontam para fora do diretorio de destino
                                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                    logger.error(String.format("Entrada ignorada: %s", entry.getName()));
                                    continue;
                                }
                                logger.info(String.format("Gravando %s", file.getAbsolutePath()));
                                // FileOutputStream replaces any existing file with the same name.
                                try (OutputStream fos = new FileOutputStream(file)) {
                                    IOUtils.copyLarge(zis, fos);
                                }
                            }
                            // Confirmar download
                            if (!clienteService.marcarArquivoBaixado(arquivo.getArquivoKey())) {
                                throw new Exception("Não foi possíel marcar arquivo como baixado.");
                            }
                            break;
                        // A missing file is confirmed as downloaded, so the server stops listing
                        // it as pending.
                        case 404:
                            // Marca o arquivo como baixado e vamos em frente
                            logger.error(String.format("Arquivo não encontrador: %s, id: %d. Marcando como baixado",
                                    arquivo.getNome(), arquivo.getArquivoKey()));
                            if (!clienteService.marcarArquivoBaixado(arquivo.getArquivoKey())) {
                                throw new Exception("Não foi possíel marcar arquivo como baixado.");
                            }
                            break;
                        // Any other status throws without confirming, and the catch below logs it.
                        default:
                            throw new Exception(String.format("Não foi possível baixar o aruiqvo: %s - resp. code %d",
                                    arquivo.getUrl(), response.code()));
                    }
                } catch (Exception e) {
                    // Errors are caught per file, so one failed download does not stop the others
                    // in the same round.
                    logger.error("Erro ao baixar os arquivos de preco", e);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }

            // Pausa para prosseguir
            sleep1(DELAY);
        }

    }
}
