/*
 * Shows a system tray icon whose popup menu offers Status, Admin and Sair. Status and Admin open
 * the local web interface in the default browser on the HTTP port read from ConfiguracaoService,
 * Admin adding the configuration route, and Sair hands exit to Main. Activating the icon itself
 * also opens Status. The constructor builds the tray right away; if the tray is unsupported or its
 * creation fails, trayIcon stays null and setTooltip and setIcon silently do nothing.
 */
package br.com.alravik.vendaonline.ui;

import br.com.alravik.vendaonline.Main;
import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tray {
	
	static final Logger logger = LoggerFactory.getLogger(Tray.class);
		
	/**
	 * Each index is a position in imgNames and imgs; setIcon uses it directly as the array index.
	 */
	public static enum TipoIcon {
		
		BLACK(0),
		BLUE(1),
		RED(2);
		
		private int index;
		
		private TipoIcon(final int index) {
			this.index = index;
		}
		
		public int getIndex() {
			return index;
		}
		
	}
		
	/**
	 * Order must match TipoIcon: BLACK 0 gives "/black.gif", BLUE 1 "/blue.gif", RED 2 "/red.gif".
	 * Paths are looked up from the classpath root.
	 */
	static final String[] imgNames = new String[] { "/black.gif", "/blue.gif", "/red.gif" };
	
	Image[] imgs = null;
	
	SystemTray systemTray = null;
	
	TrayIcon trayIcon = null;
	
	public Tray() {
		createTray();
	}
	
	private void loadImages() {		
		
		// Images are loaded at most once, even if createTray is called again.
		if (imgs != null) {
			return;
		}
		
		imgs = new Image[imgNames.length];
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		
		for (int i = 0; i < imgNames.length; i++) {
			imgs[i] = tk.createImage(Tray.class.getResource(imgNames[i]));	
		}
		
	}
	
	public boolean createTray() {
		
		// Returning before any field is assigned leaves trayIcon null, which turns the icon and
		// tooltip setters into no-ops.
		if (!SystemTray.isSupported()) {
			return false;
		}
		
		try
		{
			loadImages();
			
			PopupMenu menu = new PopupMenu("Venda Online");
			MenuItem item = new MenuItem("Status");
			menu.add(item);
			
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					showStatus();
				}});
					
			item = new MenuItem("Admin");
			menu.add(item);
			
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					showAdmin();
				}});			
			
			menu.addSeparator();
			
			item = new MenuItem("Sair");
			menu.add(item);
			
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					sair();
				}});
		
			systemTray = SystemTray.getSystemTray();	
			// The icon starts black; setIcon switches it later.
			trayIcon = new TrayIcon(imgs[TipoIcon.BLACK.getIndex()], "Venda Online", menu);
			
			systemTray.add(trayIcon);
			
			// The icon's own action event, raised by the platform on activation, opens the same
			// status page as the menu item.
			trayIcon.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					showStatus();
				}});
			
			return true;
		}
		catch (Exception e) {
			logger.error("Erro criando o SystemTray", e);
		}
		
		return false;
	}
	
	protected void showStatus() {
		// When the desktop cannot browse, the click does nothing and nothing is logged.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
			int httpPort = configuracaoService.getHttpPort();
			try {
				Desktop.getDesktop().browse(new URI(String.format("http://localhost:%d", httpPort)));
			} catch (IOException | URISyntaxException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	protected void showAdmin() {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			ConfiguracaoService configuracaoService = VendaOnlineFactory.getInstance(ConfiguracaoService.class);
			int httpPort = configuracaoService.getHttpPort();
			try {
				Desktop.getDesktop().browse(new URI(String.format("http://localhost:%d/#/config", httpPort)));
			} catch (IOException | URISyntaxException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	protected void sair() {
		VendaOnlineFactory.getInstance(Main.class).sair();
	}
	
	public void setTooltip(String tooltip) {
		if (trayIcon == null) {
			return;
		}
		
		trayIcon.setToolTip(tooltip);
	}

	public void setIcon(TipoIcon tipoIcon) {
		
		if (trayIcon == null) {
			return;
		}
		
		// A null tipoIcon throws a NullPointerException here.
		trayIcon.setImage(imgs[tipoIcon.getIndex()]);
	}

}
