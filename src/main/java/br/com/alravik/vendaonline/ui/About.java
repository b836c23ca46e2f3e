/*
 * Shows a small "about" dialog, centred on the screen, that the user cannot resize. It lays out
 * four centred text lines in a single column. One line carries the interface version, read from
 * the configuration service that the factory provides and printed with two decimals.
 */
package br.com.alravik.vendaonline.ui;

import br.com.alravik.vendaonline.service.ConfiguracaoService;
import br.com.alravik.vendaonline.service.VendaOnlineFactory;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class About extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Four rows by one column, so each label fills one full-width row.
	 */
	GridLayout gridFlowLayout = new GridLayout(4, 1);

	JLabel jLabel1 = new JLabel();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();

	public About() {

		ConfiguracaoService configuracaoService = VendaOnlineFactory
				.getInstance(ConfiguracaoService.class);
		
		double version = configuracaoService.getInterfaceVersion();
		setTitle("Sobre...");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		getContentPane().setLayout(gridFlowLayout);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 240 by 100 pixel window: on a 1920 by 1080 screen, x is (1920-240)/2 = 840
		// and y is (1080-100)/2 = 490.
		setBounds((screenSize.width - 240) / 2,
				(screenSize.height - 100) / 2, 240, 100);

		// The English locale fixes a dot as the decimal separator, and equal minimum and maximum
		// fraction digits make a version of 1.5 print as "1.50".
		DecimalFormat df = (DecimalFormat) DecimalFormat
				.getInstance(Locale.ENGLISH);
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		jLabel1.setText("Acme Sistemas - Venda Online");
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel2.setText("Versão " + df.format(version));
		jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel3.setText("Acme Sistemas (2000-2014)");
		jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel4.setText("Todos os direitos reservados");
		jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
		// The order of these add calls sets the row order from top to bottom.
		getContentPane().add(jLabel1, null);
		getContentPane().add(jLabel2, null);
		getContentPane().add(jLabel3, null);
		getContentPane().add(jLabel4, null);
	}
}
