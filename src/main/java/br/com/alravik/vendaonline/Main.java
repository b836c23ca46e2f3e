/*
 * Boots the agent and keeps the process alive. init points logback at a file under the user's home
 * and loads or creates the local configuration, exiting when the store or URL is missing. It then
 * registers each service in VendaOnlineFactory and starts the HTTP server. It retries the remote
 * configuration every five seconds until it loads, and only then starts the three collectors. hold
 * then parks the main thread while the services run on other threads.
 */
package br.com.alravik.vendaonline;

import br.com.alravik.vendaonline.http.HttpService;
import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.CupomCollectorService;
import br.com.alravik.vendaonline.service.DownloadArquivosService;
import br.com.alravik.vendaonline.service.ERPClienteService;
import br.com.alravik.vendaonline.service.FileService;
import br.com.alravik.vendaonline.service.StatusService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;
import br.com.alravik.vendaonline.service.XmlCollectorService;
import br.com.alravik.vendaonline.ui.Tray;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	public static final String DATE_TIME_PATTERN = "dd/MM/yyyy HH:mm:ss";
	public static final int CINCO_MINUTOS = 300000;
	

	private long lastPing = 0;

	private Main() {
	}

	public static void main(String[] args) {
		Main instance = new Main();
		instance.init();
		instance.hold();
	}

	public void hold() {
		Logger logger = LoggerFactory.getLogger(Main.class);
		// With zero permits, acquire blocks until another thread releases one or interrupts this
		// one; nothing here releases it, so main stays parked.
		Semaphore sem = new Semaphore(0);
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void init() {
		// Must run before the first LoggerFactory call, since logback reads
		// logback.configurationFile when it initialises.
		setupLog();
		Logger logger = LoggerFactory.getLogger(Main.class);

		ConfiguracaoService configuracaoService = new ConfiguracaoService();
		// Registered first because later components, such as HttpService.start and the servlets,
		// fetch it through VendaOnlineFactory.getInstance.
		VendaOnlineFactory.add(configuracaoService);

		// Configuração padrão quando não há configuração salva
		if (!configuracaoService.load()) {
			// Store 1 and a non-null URL let a fresh install pass the check below, and save()
			// keeps them for the next start.
			configuracaoService.setLoja(1);
			configuracaoService.setUrl("http://localhost");
			configuracaoService.setPassword("123456");
			configuracaoService.save();
		}

		configuracaoService.setHoraInicio(new Date());

		// Only a loaded configuration with store 0 or a null URL reaches here; the process ends
		// with status 0.
		if (configuracaoService.getLoja() == 0 || configuracaoService.getUrl() == null) {
			if (!configuracaoService.isHeadless())
				JOptionPane.showMessageDialog(null, "Atenção! Venda Online ainda nao configurado.", "Venda Online", JOptionPane.WARNING_MESSAGE);
			else
				logger.error("Atenção! Venda Online ainda nao configurado.");
			System.exit(0);
		}

		configuracaoService.initProxy();

		if (!configuracaoService.isHeadless()) {
			Tray tray = new Tray();
			VendaOnlineFactory.add(tray);
		}

		FileService fileService = new FileService().init();
		HttpService httpService = new HttpService();
		StatusService statusService = new StatusService();
		ERPClienteService clienteService = new ERPClienteService();

		CupomCollectorService cupomCollectorService = new CupomCollectorService();
		DownloadArquivosService downloadArquivosService = new DownloadArquivosService();
		XmlCollectorService xmlCollectorService = new XmlCollectorService();

		VendaOnlineFactory.add(fileService, httpService, statusService, clienteService, cupomCollectorService,
				downloadArquivosService, xmlCollectorService);

		VendaOnlineFactory.add(this);

		// Started before the loop below, so the local status and config pages answer while the
		// remote configuration is still pending.
		httpService.start();

		statusService.setOperacao(StatusService.TipoOperacao.ENVIO);
		// No retry limit: each failure shows IDLE during a five-second pause, then ENVIO for the
		// next attempt; an interrupt is only logged.
		while (!configuracaoService.loadConfiguracaoRemota()) {
			statusService.setOperacao(StatusService.TipoOperacao.IDLE);
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			statusService.setOperacao(StatusService.TipoOperacao.ENVIO);
		}
		statusService.setOperacao(StatusService.TipoOperacao.IDLE);
		statusService.setEstado(StatusService.TipoEstado.OK);

		cupomCollectorService.start();

		downloadArquivosService.start();

		xmlCollectorService.start();
	}

	public void setupLog() throws SecurityException {
		// Resolves to <user.home>/tvo/logging.xml; only the path is published, the file is not
		// checked.
		File dir = new File(System.getProperty("user.home"), "tvo");
		File configName = new File(dir, "logging.xml");
		System.setProperty("logback.configurationFile", configName.getAbsolutePath());
	}

	public void sair() {
		System.exit(0);
	}

}
