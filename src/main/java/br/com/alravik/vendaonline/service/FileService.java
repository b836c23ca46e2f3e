/*
 * Finds coupon and XML files on local disk that are waiting to be sent, filters out those already
 * sent, too recent or over a size budget, and zips the rest into memory. Sent files are recorded
 * in cupons.dat lists: the first line is the system date as dd/MM/yyyy, followed by one path per
 * line. The list builders return Arquivo sets, and the filter methods trim them against a sent
 * list read by lerLista or lerListaEnviados. compactar turns a set into zip bytes, and
 * salvarLista, adicionarLista or salvarListaEnviados write the sent record back. init() must be
 * called first, because the methods that read settings go through the ConfiguracaoService it
 * fetches.
 */
package br.com.alravik.vendaonline.service;

import br.com.alravik.vendaonline.to.Arquivo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que faz acesso aos arquivos do sistema
 */
public class FileService {
    private static final Logger logger = LoggerFactory.getLogger(FileService.class.getName());

    /**
     * Name of the sent-list file. filtrarLista looks for it inside the directory it is given;
     * lerListaEnviados and salvarListaEnviados use it in the Tvo directory.
     */
    public static final String LISTA_ENVIADOS = "cupons.dat";
    /**
     * Copy buffer of 2048 bytes used while streaming each file into the zip.
     */
    static final int TAM_BUFFER = 2 * 1024;
    /**
     * Format of the date header line that every sent list starts with.
     */
    final DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    private ConfiguracaoService configuracaoService;

    /**
     * Inicia o serviço
     */
    public FileService init() {
        configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
        return this;
    }

    /**
     * Retorna o diretório com os arquivos a serem enviados
     */
    private File obterDiretorio() {
        // Returns null when the data directory is missing or, with dated subdirectories on, when
        // today's subdirectory is missing; callers treat null as nothing to list.
        File diretorio = new File(configuracaoService.getDataDir());
        if (!diretorio.isDirectory()) {
            logger.error(String.format("Diretório: %s nao encontrado.", diretorio.getAbsolutePath()));
            return null;
        }
        if (configuracaoService.isDateDir()) {
            // The subdirectory name is the system date formatted with the configured pattern, so a
            // pattern of "yyyyMMdd" means an eight-digit folder under the data directory.
            SimpleDateFormat sdf = new SimpleDateFormat(configuracaoService.getDateDirFormat());
            diretorio = new File(diretorio, sdf.format(configuracaoService.getDataSistema()));
            if (!diretorio.isDirectory()) {
                logger.error(String.format("Diretório: %s não encontrado.", diretorio.getAbsolutePath()));
                return null;
            }
        }
        return diretorio;
    }

    /**
     * Faz uma listagem dos diretorios das lojas<br>
     * Apenas diretorios com nomes numericos são listados
     * @param path Caminho raiz
     * @return Uma lista de diretorios.
     */
    private List<File> listarDiretoriosDeLojas(File path) {
        File[] dirs = path.listFiles();
        List<File> result = new ArrayList<>();
        assert dirs != null;
        for (File dir : dirs) {
            if (dir.isDirectory()) {
                try {
                    // The parse only tests whether the name is numeric: "12" is kept and "backup"
                    // is dropped. Signed names such as "-5" also pass.
                    Integer.parseInt(dir.getName());
                    result.add(dir);
                } catch (NumberFormatException ignore) {}
            }
        }
        return result;
    }

    /**
     * Obtem a lista dos números em uma lista de diretórios
     * @param path Caminho
     * @return Uma lista com os numeros das lojas
     */
    public List<Integer> listarLojas(File path) {
        File[] dirs = path.listFiles();
        List<Integer> result = new ArrayList<>();
        assert dirs != null;
        for (File dir : dirs) {
            if (dir.isDirectory()) {
                try {
                    // Same numeric-name rule as listarDiretoriosDeLojas, but it returns the parsed
                    // numbers, in the order listFiles gives.
                    result.add(Integer.parseInt(dir.getName()));
                } catch (NumberFormatException ignore) {}
            }
        }
        return result;
    }

    /**
     * Faz a lista de arquivos a serem enviados, com base na máscara existente nas configurações
     */
    public Set<Arquivo> geraListaAEnviarMonoloja(int lojaKey) {

        String fileMask = configuracaoService.getFileMask();
        File diretorio = obterDiretorio();

        // maxItens 0 means no cap. The mask must match the whole file name, ignoring case, so a
        // mask ".*\.txt" accepts "A.TXT" but not "A.TXT.bak".
        PatternFilter filtro = new PatternFilter(0, fileMask, Pattern.CASE_INSENSITIVE);
        File[] fileList = null;
        //Pega a lista de arquivos a partir de uma mascara de nomes
        if (diretorio != null) {
            try {
                fileList = diretorio.listFiles(filtro);
            } catch (Exception ex) {
                logger.error("Erro inesperado.", ex);
                return null;
            }
        }
        // A missing directory gives an empty set, but an exception while listing returns null
        // above, so callers see two different "nothing" results.
        if (fileList == null) {
            return new HashSet<>();
        }
        return Arrays.stream(fileList)
                .map(i -> new Arquivo(i, i.getName(), i.getAbsolutePath(), i.length(), i.lastModified(), lojaKey))
                .collect(Collectors.toSet());
    }

    /**
     * Gera a lista completa de cupons a serem enviados;
     *
     * @return Uma lista de cupons
     */
    public Set<Arquivo> geraListaAEnviarMultiloja() {
        String fileMask = configuracaoService.getFileMask();
        File diretorio = obterDiretorio();

        // TreeSet keeps Arquivo's natural ordering. filtarListaMultiloja depends on that iteration
        // order, since it stops at the first change of store.
        Set<Arquivo> result = new TreeSet<>();
        if (diretorio != null) {
        PatternFilter filtro = new PatternFilter(0, fileMask, Pattern.CASE_INSENSITIVE);
            List<File> dirLojas = listarDiretoriosDeLojas(diretorio);
            for (File dir : dirLojas) {
                File[] files = dir.listFiles(filtro);
                assert files != null;
                // The store number comes from each file's parent folder name, which is numeric
                // because only such folders were listed.
                result.addAll(Arrays.stream(files).map(arq ->
                                new Arquivo(arq, arq.getName(), arq.getAbsolutePath(), arq.length(), arq.lastModified(), obterLoja(arq)))
                        .collect(Collectors.toSet()));
            }
        }
        return result;
    }

    /**
     * Obtém a lista de arquivos XML dos cupons
     */
    public Set<Arquivo> gerarListaXmlEnviar(int lojaKey) {
        File diretorioXml = configuracaoService.getDiretorioXml(lojaKey);
        String xmlFileMask = configuracaoService.getXmlFileMask();
        // Without a configured XML directory the result is an empty set; a listing exception gives
        // null, and a null listing gives an empty set.
        if (diretorioXml == null) return new TreeSet<>();

        PatternFilter filtro = new PatternFilter(0, xmlFileMask, Pattern.CASE_INSENSITIVE);
        File[] fileList;
        try {
            fileList = diretorioXml.listFiles(filtro);
        } catch (Exception ex) {
            logger.error("Erro inesperado.", ex);
            return null;
        }
        return fileList != null ? Arrays.asList(fileList).stream()
                .map(i -> new Arquivo(i, i.getName(), i.getAbsolutePath(), i.length(), i.lastModified(), lojaKey))
                .collect(Collectors.toSet()) : new TreeSet<>();
    }

    /**
     * Filta arquivos
     */
    public Set<Arquivo> filtrarLista(File diretorio, Set<Arquivo> arquivos) {

        Set<Arquivo> result = new TreeSet<>();
        long maxSize = configuracaoService.getReaderMaxSize();

        long now = System.currentTimeMillis();
        long size = 0;
        // Null or empty input returns an empty set before the directory is checked.
        if (arquivos == null || arquivos.isEmpty()) {
            logger.debug("Nenhum arquivo para filtrar");
            return result;
        }

        if (diretorio.exists() && diretorio.isDirectory()) {
            File arqEnviados = new File(diretorio, LISTA_ENVIADOS);
            // The sent list is read from cupons.dat inside the given directory, with no date
            // check, so entries from any day still exclude files.
            Set<Arquivo> listaEnviados = lerLista(arqEnviados, false);
            for (Arquivo item : arquivos) {
                if (listaEnviados.contains(item)) continue;
                // The TTL is in seconds. With a TTL of 60, a file last modified 30 seconds ago is
                // skipped on this pass and picked up on a later one.
                if (now - item.getLastModified() < configuracaoService.getFileTTL() * 1000L) continue;
                result.add(item);
                size += item.getLength();
                // The budget is checked after adding, so the file that crosses it is still
                // included: with maxSize 1000 and files of 600 and 500, both are taken (1100) and
                // the loop stops.
                if (size > maxSize) break;
            }
        } else {
            logger.debug("Diretorio invalido");
        }

        return result;
    }

    /**
     * Filta arquivos
     */
    public List<File> filtarListaMonoloja(List<File> arquivos, Set<File> listaEnviados) {

        List<File> files = new ArrayList<>();
        long maxSize = configuracaoService.getReaderMaxSize();
        long size = 0;
        long now = System.currentTimeMillis();
        // Unlike filtrarLista, empty input returns null here rather than an empty collection.
        if (arquivos == null || arquivos.isEmpty()) {
            logger.debug("Nenhum arquivo para filtrar");
            return null;
        }
        for (File item : arquivos) {
            // File equality compares paths, so a file is skipped only if the sent list holds the
            // same path string.
            if (listaEnviados.contains(item)) continue;
            if (now - item.lastModified() < configuracaoService.getFileTTL() * 1000L) continue;
            files.add(item);
            size += item.length();
            if (size > maxSize) break;
        }
        return files;
    }

    /**
     * Filtar arquivos enviados
     *
     * @return Uma lista de objetos do tipo Arquivo
     */
    public Set<Arquivo> filtarListaMultiloja(Set<Arquivo> arquivos, Set<File> listaEnviados) {
        Set<Arquivo> files = new TreeSet<>();
        long maxSize = configuracaoService.getReaderMaxSize();
        long size = 0;
        // 0 marks that no store has been chosen yet. The first eligible file then fixes the store
        // for the whole batch.
        int lojaFinal = 0;
        long now = System.currentTimeMillis();
        if (arquivos == null || arquivos.isEmpty()) {
            logger.debug("Nenhum arquivo para filtrar");
            return null;
        }
        for (Arquivo item : arquivos) {
            if (listaEnviados.contains(item.getFile())) continue;
            if (now - item.getLastModified() < configuracaoService.getFileTTL() * 1000L) continue;
            int loja = item.getLoja();
            if (lojaFinal == 0) lojaFinal = loja;
            // Stops at the first eligible file of another store, so one batch never mixes stores;
            // the remaining files wait for a later call.
            if (loja != lojaFinal) break;

            files.add(item);
            size += item.getLength();
            if (size > maxSize) break;
        }

        return files;
    }

    public int filtarListaTotal(Set<Arquivo> listaTotal, Set<File> listaEnviados) {
        // Sent paths are wrapped as Arquivo with store 0 so they can be removed from listaTotal.
        // This changes the caller's set, and the count left is returned.
        Set<Arquivo> enviados = listaEnviados.stream()
                .map(i -> new Arquivo(i, i.getName(), i.getAbsolutePath(), i.length(), i.lastModified(), 0))
                .collect(Collectors.toSet());
        listaTotal.removeAll(enviados);
        return listaTotal.size();
    }


    /**
     * Obtem o número da loja com base no nome do diretório pai
     */
    public int obterLoja(File arquivo) {
        // The parent folder name must be an integer, so ".../15/cupom.txt" gives 15. Any other
        // name throws NumberFormatException, and a path with no parent throws
        // NullPointerException.
        return Integer.parseInt(arquivo.getParentFile().getName());
    }

    public int obterLoja(List<File> arquivos) {
        // Null or empty input gives 0; otherwise only the first file decides the store.
        if (arquivos == null || arquivos.isEmpty()) return 0;
        return obterLoja(arquivos.get(0));
    }

    /**
     * Ler lista de dados
     */
    public Set<Arquivo> lerLista(File file, boolean verificaData) {
        Set<Arquivo> result = new HashSet<>();
        // A missing or unreadable file simply means nothing has been sent.
        if (!(file.exists() && file.canRead())) {
            return result;
        }
        try {
            List<String> lines = FileUtils.readLines(file, "utf-8");
            if (lines.isEmpty()) {
                return result;
            }
            Date d = df.parse(lines.get(0));
            // With verificaData set, a header date other than the system date discards the whole
            // list, so every file counts as unsent.
            if (verificaData && configuracaoService.getDataSistema().compareTo(d) != 0) {
                logger.info("Data do servidor diferente do cliente");
                return result;
            }
            lines.remove(0);
            // Each path line becomes an Arquivo whose name and path are both the line, with
            // length, time and store all zero.
            result.addAll(lines.stream().map(i -> new Arquivo(new File(i), i, i, 0L, 0L, 0))
                    .collect(Collectors.toSet()));
        } catch (Exception e) {
            logger.debug("Erro inesperado");
        }
        return result;
    }

    public void salvarLista(File file, Collection<Arquivo> lista) {
        List<String> lines = new ArrayList<>();
        // Rewrites the whole file: today's date header, then one path per entry, replacing
        // whatever the file held before.
        lines.add(df.format(configuracaoService.getDataSistema()));
        lines.addAll(lista.stream().map(i -> i.getFile().toString()).collect(Collectors.toList()));
        try {
            FileUtils.writeLines(file, lines);
        } catch (IOException e) {
            logger.error("Erro ai gravar arq de dados");
        }
    }

    public void adicionarLista(File file, Collection<Arquivo> lista, boolean verificaData) {
        // Read, merge, then write. If the stored date was rejected, the old entries are dropped
        // and the file ends up holding only this batch under today's date.
        Collection<Arquivo> lst = lerLista(file, verificaData);
        lst.addAll(lista);
        salvarLista(file,lst );
    }

    /**
     * Grava a lista de arquivos enviados
     *
     * @param enviados Lista de arquivos
     */
    public void salvarListaEnviados(Set<File> enviados) {
        PrintWriter pw = null;
        try {
            // Overwrites cupons.dat in the Tvo directory with exactly the given set, under today's
            // date header.
            File f = new File(configuracaoService.getTvoDir(), LISTA_ENVIADOS);
            pw = new PrintWriter(f);
            pw.println(df.format(configuracaoService.getDataSistema()));
            for (File nome : enviados) {
                pw.println(nome.toString());
            }

        } catch (Exception ex) {
            logger.error("Erro ao gravar arq de dados.");
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Lê la lista de arquivos enviados
     *
     * @return A lista de arquivos enviados
     */
    public Set<File> lerListaEnviados(boolean verificaData) {
        HashSet<File> hs = new HashSet<>();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            File file = new File(configuracaoService.getTvoDir(), LISTA_ENVIADOS);
            // A missing file means an empty sent set.
            if (!file.exists()) return hs;
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String linha;

            // An empty file makes readLine return null, the parse fails, and the catch leaves the
            // set empty.
            Date d = df.parse(br.readLine());
            if (verificaData && configuracaoService.getDataSistema().compareTo(d) != 0) {
                logger.info("Data do servidor diferente do cliente");
                return hs;
            }

            while ((linha = br.readLine()) != null) {
                hs.add(new File(linha));
            }

        } catch (Exception ex) {
            logger.error("Erro ao ler arq de dados." );
        } finally {
            
            try {
                if (br!=null) br.close();
                if (fr!=null) fr.close();
            } catch (Exception ex) {
                logger.error("Erro inesperado",ex);
            }
        }
        return hs;
    }
    
    public byte[] compactar(Set<Arquivo> arquivos) {
        // Null or empty input gives null rather than an empty archive.
        if (arquivos == null ||  arquivos.isEmpty()) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);
            ZipEntry ze;
            int cont;
            byte[] dados = new byte[TAM_BUFFER];
            for (Arquivo item : arquivos) {
                try (FileInputStream fis = new FileInputStream(item.getFile())) {
                    // Entries use only the file name, with no folder. Two files with the same name
                    // from different store folders cause a duplicate-entry ZipException, and the
                    // whole method returns null.
                    ze = new ZipEntry(item.getName());
                    zos.putNextEntry(ze);
                    while ((cont = fis.read(dados, 0, TAM_BUFFER)) > 0) {
                        zos.write(dados, 0, cont);
                    }
                }
                zos.closeEntry();
            }
            // Closing the zip stream writes the archive's central directory, so it must happen
            // before toByteArray.
            zos.close();
            baos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("Erro inesperado gerando zip", e);
        }
        return null;
    }

    public int countZipItens(byte[] zip) {
        // Null or empty bytes count as zero entries, and so does a read failure, after logging.
        if (zip==null  ||  zip.length == 0) return 0;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))){
            int itens = 0;
            while (zis.getNextEntry() != null) itens++;
            return itens;
        } catch (IOException e) {
            logger.error("Erro inesperado lendo zip", e);
        }
        return 0;
    }

    /**
     * Remove os arquivos enviados
     *
     * @param arquivos Lista de arquivos a serem removidos
     */
    public void remover(Set<File> arquivos) {
        for (File file : arquivos) {
            // The boolean from delete is not checked, so files that are missing or locked are
            // passed over without notice.
            file.delete();
        }
    }

}
