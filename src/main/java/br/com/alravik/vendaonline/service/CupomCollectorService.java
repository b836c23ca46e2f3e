package br.com.alravik.vendaonline.service;

import br.com.alravik.vendaonline.service.StatusService.TipoEstado;
import br.com.alravik.vendaonline.service.StatusService.TipoOperacao;
import br.com.alravik.vendaonline.to.Arquivo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread que efetua os envios de cupons para o ERP.
 *
 */
public class CupomCollectorService extends Thread {

	/**
	 * The previous scan's files stay in the sent set only as long as this thread's loop keeps it;
	 * the set is reread from fileService on each outer pass.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public static final String DATE_TIME_PATTERN = "dd/MM/yyyy HH:mm:ss";

	/**
	 * With lastPing at 0, the first non-forced execPing always contacts the server.
	 */
	private long lastPing = 0;

	/**
	 * Altera o estado do serviço
	 * 
	 * @param estado
	 */
	private void setEstado(TipoEstado estado) {
		StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
		statusService.setEstado(estado);
	}

	/**
	 * Define o tipo de operação do serviço
	 * 
	 * @param operacao
	 */
	private void setOperacao(TipoOperacao operacao) {
		StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
		statusService.setOperacao(operacao);
	}

	/**
	 * Define a mensagem de erro do serviço
	 * 
	 * @param erro
	 */
	private void setErro(String erro) {
		StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
		statusService.setErro(erro);
	}
	
	/**
	 * Faz a thread dormir
	 * 
	 * @param millis
	 */
	private void sleep2(long millis) {
		try {
			sleep(millis);
		} catch (InterruptedException e) {
			// Interruption is only logged; the thread keeps looping.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Metodo gera uma string com a lista de arquivos:
	 * nome:caminho_do_arquivo - tamanho_do_arquivo - data_ultima_modificacao - segundos_ultima_modificacao
	 * 
	 * @param arquivos
	 * @return
	 */
	private String geraMensagem(Set<Arquivo> arquivos) {
		StringBuilder result = new StringBuilder();
		for (Arquivo item : arquivos) {
			// Seconds since the last change. For example, a file modified 2500 ms ago gives ttl
			// 2.500.
			double ttl = (System.currentTimeMillis() - item.getLastModified()) / 1000D;
			result.append(String.format("\n%s:%s - size: %d - date: %s - ttl: %.3f",
					item.getName(), item.getFile().getAbsolutePath(), item.getLength(), new Date(item.getLastModified()).toString(), ttl));
		}
		return result.toString();
	}

	@Override
	public void run() {
		final FileService fileService = VendaOnlineFactory.getInstance(FileService.class);
		final ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
		final StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
		final ERPClienteService erpClienteService = VendaOnlineFactory.getInstance(ERPClienteService.class);

		// An empty data directory ends the thread before any scan; nothing is ever sent.
		if ("".equals(configuracaoService.getDataDir())) {
			return;
		}

		logger.info(String.format("Iniciando CupomCollectorService, versao: %s", configuracaoService.getVersion()));		
		// Relê e regrava a lista de arquivos enviados
		fileService.salvarListaEnviados(fileService.lerListaEnviados(true));
		while (true) {
			setOperacao(TipoOperacao.VARREDURA);
			
			// Obter lista de arquivos ja enviados ao servidor
			final Set<File> listaEnviados = fileService.lerListaEnviados(false);

			// Obter a lista de arquivos a enviar
			final Set<Arquivo> listaEnviarTotal;
			if (configuracaoService.isMultiLoja()) {
				listaEnviarTotal = fileService.geraListaAEnviarMultiloja();
			} else {
				listaEnviarTotal = fileService.geraListaAEnviarMonoloja(configuracaoService.getLoja());
			}

			// This inner loop re-filters the same scan result against the growing sent set. Once
			// nothing is left to send, it pauses and the outer loop scans the folder again.
			while (true) {				
				// Files added to listaEnviados by earlier successful sends are excluded here, so
				// each batch holds only unsent files.
				final Set<Arquivo> listaEnviar = fileService.filtarListaMultiloja(listaEnviarTotal, listaEnviados);				
				if (logger.isDebugEnabled()) {
					int enviarTotal = listaEnviarTotal != null ? listaEnviarTotal.size() : 0;
					int enviar = listaEnviar != null ? listaEnviar.size() : 0;
					logger.debug(String.format("Capture loop: total: %d, a enviar: %d", enviarTotal, enviar));
				}
				
				// Verifica se nenhuma lista foi gerada
				if (listaEnviar == null || listaEnviar.size() == 0) {
					setOperacao(TipoOperacao.IDLE);
					sleep2(configuracaoService.getSleepHigh());
					// Atualiza data do servidor e status
					execPing(false);
					break;
				} else {
					// The whole batch is sent under the store of the first file the filter yields.
					int loja = listaEnviar.iterator().next().getLoja();
					
					// Atualiza data do servidor e status
					execPing(false);

					// Compression runs outside the try below, so an exception here is not handled
					// by its catch and ends run().
					byte[] zip = fileService.compactar(listaEnviar);
					String retorno = "";

					// Enviar cupons
					try {
						if (logger.isInfoEnabled()) {
							String message = geraMensagem(listaEnviar);
							logger.info(String.format("Enviando cupons da loja %d: %s", loja, message));
						}
						// Efetua chamada ao servidor
						retorno = erpClienteService.sendCupons2(loja, zip);

						// Verifica retorno do servidor
						if (!"".equals(retorno)) {
							// Any non-empty reply is treated as the server's error text. Only an
							// empty string counts as success.
							logger.error(String.format("Falha ao enviar cupons para o servidor: %s", retorno));
							setEstado(TipoEstado.FALHA_ENVIO);
							setOperacao(TipoOperacao.IDLE);
							setErro(retorno);
							// Aguardar um tempo antes de tentar novamente
							sleep(configuracaoService.getSleepHigh());
							// The batch is not added to the sent set, so the same files are
							// filtered in again and resent on the next pass.
							continue;
						}
						logger.info(String.format("Enviado zip com %d cupons", listaEnviar.size()));

						// Adiciona novos arquivos a lista de ja enviados
						listaEnviados.addAll(listaEnviar.stream().map(Arquivo::getFile).collect(Collectors.toList()));

						// Se o flag esta ativo, removo os arquivos.
						// Caso contrario, atualizar a lista de arquivos enviados
						if (!configuracaoService.isDelete()) {
							// With delete off, the sent set is persisted so already sent files are
							// skipped after a restart. With delete on, the sent files are removed
							// instead and the list is not saved.
							fileService.salvarListaEnviados(listaEnviados);
						} else {
							fileService.remover(listaEnviados);
						}

						// Atualiza o numero de enviados e a fila
						statusService.setEnviados(statusService.getEnviados() + listaEnviar.size());
						// The queue is what remains of this scan after excluding everything sent
						// so far.
						statusService.setFila(fileService.filtarListaTotal(listaEnviarTotal, listaEnviados));
					} catch (Exception e) {
						logger.error(String.format("%s: %s", e.getMessage(), new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date())));
						setEstado(TipoEstado.ERRO_INTERNO);
						setOperacao(TipoOperacao.IDLE);
						setErro(String.format("%s: %s", e.getMessage(), new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date())));
						// After the error pause the same batch is retried, since nothing was
						// marked as sent.
						sleep2(configuracaoService.getSleepError());
						continue;
					}

					setOperacao(TipoOperacao.IDLE);
					// Aguarda o tempo configurado entre os envios
					sleep2(configuracaoService.getSleepLow());
				}				
			}
		}
	}

	/**
	 * Executa ping para pegar data do servidor com um timeout
	 * 
	 * @param force
	 */
	private void execPing(boolean force) {
		final ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
		final ERPClienteService erpClienteService = VendaOnlineFactory.getInstance(ERPClienteService.class);
		final StatusService statusService = VendaOnlineFactory.getInstance(StatusService.class);
		
		if (!force) {
			long now = System.currentTimeMillis();
			// Se não deu o timeout, nao tenta conectar o servidor por data de sistem
			if (now < (lastPing + configuracaoService.getSleepTimeout())) {
				return;
			}
		}
		
		boolean pingOk = false;
		// Retries until the server answers. The sending loop is blocked meanwhile.
		while (!pingOk) {
			setOperacao(TipoOperacao.ENVIO);
			try {
				logger.debug("Ping");
				Date dateRet = erpClienteService.ping2(configuracaoService.getLoja());
				// Se a data do sistema mudou, atualizar a configuracao
				if (configuracaoService.getDataSistema().compareTo(dateRet) != 0) {
					configuracaoService.setDataSistema(dateRet);
					
				}							
				statusService.setEstado(TipoEstado.OK);
				if (!configuracaoService.isHeadless()) {
					statusService.setEstado(TipoEstado.OK);
				}
				pingOk = true;				
			} catch (Exception e) {						
				// Em caso de erro, aguardar antes de tentar novamente
				setEstado(TipoEstado.SEM_CONEXAO);
				setOperacao(TipoOperacao.IDLE);
				sleep2(configuracaoService.getSleepError());	
			}
		}
		// Only a successful ping resets the timeout window.
		lastPing = System.currentTimeMillis();
	}

}
