/*
 * Modal Swing dialog for editing the sales settings: the "Loja" number, the server URL, the
 * coupon, order and download folders, the HTTP port, and optional proxy settings. The constructor
 * creates every component, adds them to two SpringLayout tabs and wires the "..." folder pickers
 * and the Salvar button. Callers fill the fields through the setters, show the dialog, and then
 * read isSaved and the getters once it is hidden. An item listener on the proxy checkbox keeps the
 * proxy fields editable only while it is ticked.
 */
package br.com.alravik.vendaonline.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class ConfiguracaoDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;
	private JButton btnBuscar;
	private JButton bPedidoBuscar;
	private JButton btnSalvar;
	private JTextField dataDir;
	private JFormattedTextField loja;
	private JTextField url;
	private JTextField httpPort;
	private JTextField pedidoDir;
	private JTextField proxyUrl;
	private JTextField port;
	private JTextField username;
	private JTextField password;
	/**
	 * Becomes true only when Salvar is pressed; closing the window uses DISPOSE_ON_CLOSE and
	 * leaves it false, so callers can tell a save from a cancel.
	 */
	private boolean saved = false;
	private JCheckBox cProxy;
	private JTextField tPdvPath;
	private JButton bPdvPath;
	private JTextField tEtqPath;
	private JButton bEtqPath;
	private JTextField tBalancaPath;
	private JButton bBalancaPath;
	private JTextField tTerminalConsultaPath;
	private JButton bTerminalConsultaPath;
	private JTextField tOutrosPath;
	private JButton bOutrosPath;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel lPortaHttp;
	private JLabel lPastaPedidos;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JLabel lProxy;
	private JLabel lPdvPath,
				  lEtqPath,
				  lBalancaPath,
				  lTerminalPath,
				  lOutrosPath;
	private JPanel pConfigErp;
	private JPanel pDiretorios;
	private JTabbedPane tabPanel;

	public ConfiguracaoDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		// Every later step dereferences the component fields, so initComponents must run before
		// any setter is usable.
		initComponents();
	}

	/**
	 * Order matters: constructComponents must come first because every other step uses its fields.
	 * toggleLabelView then sets the initial greyed proxy state, since the checkbox starts unticked
	 * and its listener is only added later in definePanelConfigErp.
	 */
	private void initComponents() {
		constructComponents();
		toggleLabelView();
		tabPanel.addTab("Configuração", pConfigErp);
		tabPanel.addTab("Download", pDiretorios);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle("Venda Online");
		// Forces the dialog modal whatever value was passed to the constructor, so
		// setVisible(true) blocks the caller until Salvar hides the window.
		this.setModal(true);
		defineLabels();
		configButtons();
		definePanelConfigErp();
		definePanelDiretorios();
		defineRootPanel();
	}
	
	
	/**
	 * Replaces the root pane's own layout with a SpringLayout. The tab pane is pinned to the top,
	 * left and right (5px inset on the right), and its bottom edge stops 5px above the save
	 * button. The button sits 5px in from the bottom-right corner.
	 */
	private void defineRootPanel(){
		JRootPane root = this.getRootPane();
		SpringLayout rootLayout = new SpringLayout();
		root.setLayout(rootLayout);
		root.add(tabPanel);
		root.add(btnSalvar);
		
 		rootLayout.putConstraint(SpringLayout.SOUTH, tabPanel, -5, SpringLayout.NORTH, btnSalvar);
		rootLayout.putConstraint(SpringLayout.NORTH, tabPanel, 0, SpringLayout.NORTH, root);
		rootLayout.putConstraint(SpringLayout.WEST,  tabPanel, 0, SpringLayout.WEST, root);
		rootLayout.putConstraint(SpringLayout.EAST,  tabPanel, -5, SpringLayout.EAST, root);
		
		rootLayout.putConstraint(SpringLayout.SOUTH, btnSalvar, -5, SpringLayout.SOUTH, root);
		rootLayout.putConstraint(SpringLayout.EAST, btnSalvar, -5, SpringLayout.EAST, root);
		
		// Centraliza
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a fixed 600x360 window; on a 1920x1080 screen this gives x=(1920-600)/2=660 and
        // y=(1080-360)/2=360.
        setBounds((screenSize.width-600)/2, (screenSize.height-360)/2, 600, 360);
	}
	/**
	 * Builds the Download tab as a column of rows. Each row's label is placed relative to the
	 * previous row's label, so the calls must run top to bottom and name the correct predecessor.
	 */
	private void definePanelDiretorios(){
		SpringLayout layout2 = new SpringLayout();
		pDiretorios.setLayout(layout2);
		pDiretorios.add(lPortaHttp);
		pDiretorios.add(lPastaPedidos);
		pDiretorios.add(lPdvPath);
		
		pDiretorios.add(httpPort);
		pDiretorios.add(pedidoDir);
		pDiretorios.add(bPedidoBuscar);
		pDiretorios.add(tPdvPath);
		pDiretorios.add(bPdvPath);
		pDiretorios.add(bEtqPath);
		pDiretorios.add(tEtqPath);
		pDiretorios.add(tBalancaPath);
		pDiretorios.add(bBalancaPath);
		pDiretorios.add(tTerminalConsultaPath);
		pDiretorios.add(bTerminalConsultaPath);
		pDiretorios.add(tOutrosPath);
		pDiretorios.add(bOutrosPath);
		
		// First row: 10px below the panel top, with a 55px-wide port field.
		putLabelAndTextBox(pDiretorios, lPortaHttp,httpPort, pDiretorios, 55, true,0);
		putLabelAndTextBoxAndButton(pDiretorios, lPastaPedidos, pedidoDir, lPortaHttp, 360, bPedidoBuscar,false,0);
		putLabelAndTextBoxAndButton(pDiretorios, lPdvPath, tPdvPath, lPastaPedidos, 360, bPdvPath,false,0);
		putLabelAndTextBoxAndButton(pDiretorios, lEtqPath, tEtqPath, lPdvPath, 360, bEtqPath,false,0);
		putLabelAndTextBoxAndButton(pDiretorios, lBalancaPath, tBalancaPath, lEtqPath, 360, bBalancaPath,false,0);
		// Same row pattern as its neighbours, but the text field is 260px wide instead of 360px.
		putLabelAndTextBoxAndButton(pDiretorios, lTerminalPath, tTerminalConsultaPath, lBalancaPath, 260, bTerminalConsultaPath,false,0);
		putLabelAndTextBoxAndButton(pDiretorios, lOutrosPath, tOutrosPath, lTerminalPath, 360, bOutrosPath,false,0);
	}
	
	/**
	 * Builds the Configuração tab. The rows chain from jLabel1 down through the proxy fields, and
	 * the last step registers the listener that keeps the proxy fields in step with the checkbox.
	 */
	private void definePanelConfigErp(){
		SpringLayout layout1 = new SpringLayout();
		pConfigErp.setLayout(layout1);
		pConfigErp.add(loja);
		pConfigErp.add(url);
		pConfigErp.add(dataDir);
		pConfigErp.add(btnBuscar);
		pConfigErp.add(cProxy);
		pConfigErp.add(proxyUrl);
		pConfigErp.add(port);
		pConfigErp.add(username);
		pConfigErp.add(password);
		loja.setColumns(2);
		// The "000" pattern pads the number to three digits, so a value of 7 shows as "007" once
		// the formatter commits it.
		loja.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("000"))));
		loja.setHorizontalAlignment(SwingConstants.TRAILING);
		loja.setToolTipText("Digite o n\u00faermo da loja com 3 digitos");
		
		putLabelAndTextBox(pConfigErp, jLabel1, loja, pConfigErp, 40, true,0);
		putLabelAndTextBox(pConfigErp, jLabel2, url, jLabel1, 360, false,0);
		putLabelAndTextBoxAndButton(pConfigErp, jLabel3, dataDir, jLabel2, 360, btnBuscar,false,0);
		// This row is anchored to the dataDir text field rather than to its label. The -17
		// baseline offset shifts the checkbox upward against the "Proxy Habilitado" label.
		putLabelAndTextBox(pConfigErp, lProxy, cProxy, dataDir, 30, false,-17);
		putLabelAndTextBox(pConfigErp, jLabel6, proxyUrl, lProxy, 360, false,0);
		putLabelAndTextBox(pConfigErp, jLabel7, port, jLabel6, 360, false,0);
		putLabelAndTextBox(pConfigErp, jLabel8, username, jLabel7, 360, false,0);
		putLabelAndTextBox(pConfigErp, jLabel9, password, jLabel8, 360, false,0);

		cProxy.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				toggleLabelView();
			}
		});
	}
	
	/**
	 * Places the label 10px (first row) or 30px below the top of lastItem and 5px from the panel's
	 * left edge. The field goes 5px right of the label, on the label's baseline shifted by
	 * adjustHeight. Its width comes from tying EAST to WEST plus textFieldSize, e.g. 360 gives a
	 * 360px field.
	 */
	private void putLabelAndTextBox(JPanel p, JLabel label, Component textField, Component lastItem, int textFieldSize, boolean isFirst, int adjustHeight){
		SpringLayout layout = (SpringLayout) p.getLayout();
		
		
		layout.putConstraint(SpringLayout.NORTH,  label, isFirst? 10 : 30, SpringLayout.NORTH, lastItem);
		layout.putConstraint(SpringLayout.WEST,   label, 5, SpringLayout.WEST, p);

		layout.putConstraint(SpringLayout.BASELINE,  textField, 0 + adjustHeight, SpringLayout.BASELINE, label);
		layout.putConstraint(SpringLayout.WEST,      textField, 5, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.EAST,      textField, textFieldSize, SpringLayout.WEST, textField);
		
	}
	
	/**
	 * Same row placement as putLabelAndTextBox, with a button 5px to the right of the field on the
	 * field's baseline. Here adjustHeight is also added to the 30px row gap, but not when isFirst
	 * is true.
	 */
	private void putLabelAndTextBoxAndButton(JPanel p, JLabel label, JTextField textField, Component lastItem, int textFieldSize, JButton button, boolean isFirst, int adjustHeight){
		SpringLayout layout = (SpringLayout) p.getLayout();
		
		
		layout.putConstraint(SpringLayout.NORTH,  label, isFirst? 10 : 30 + adjustHeight, SpringLayout.NORTH, lastItem);
		layout.putConstraint(SpringLayout.WEST,   label, 5, SpringLayout.WEST, p);

		layout.putConstraint(SpringLayout.BASELINE,  textField, 0 + adjustHeight, SpringLayout.BASELINE, label);
		layout.putConstraint(SpringLayout.WEST,      textField, 5, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.EAST,      textField, textFieldSize, SpringLayout.WEST, textField);
		
		layout.putConstraint(SpringLayout.BASELINE,  button, 0, SpringLayout.BASELINE, textField);
		layout.putConstraint(SpringLayout.WEST,  button, 5, SpringLayout.EAST, textField);
		
	}

	
	/**
	 * Adds the labels to their tabs and sets their texts; the positions come later from the
	 * definePanel methods.
	 */
	private void defineLabels() {
		pConfigErp.add(jLabel1);
		pConfigErp.add(jLabel2);
		pConfigErp.add(jLabel3);
		pConfigErp.add(jLabel6);
		pConfigErp.add(jLabel7);
		pConfigErp.add(jLabel8);
		pConfigErp.add(jLabel9);
		pConfigErp.add(lProxy);
		
		jLabel1.setText("Loja:");
		jLabel2.setText("URL:");
		jLabel3.setText("Pasta dos Cupons:");
		jLabel6.setText("Url Proxy:");
		jLabel7.setText("Porta Proxy:");
		jLabel8.setText("Usuário Proxy:");
		jLabel9.setText("Senha Proxy:");
		lProxy.setText("Proxy Habilitado");
		
		pDiretorios.add(lPortaHttp);
		pDiretorios.add(lPastaPedidos);
		pDiretorios.add(lPdvPath);
		pDiretorios.add(lEtqPath);
		pDiretorios.add(lBalancaPath);
		pDiretorios.add(lOutrosPath);
		pDiretorios.add(lTerminalPath);
		
		lPortaHttp.setText("Porta HTTP:");
		lPastaPedidos.setText("Pasta dos Pedidos:");
		lPdvPath.setText("Arquivos de Pdv: ");
		lEtqPath.setText("Arquivos de Etq:");
		lBalancaPath.setText("Arquivos de Balança:");
		lTerminalPath.setText("Arquivos de Terminal Consulta:");
		lOutrosPath.setText("Outros Arquivos");
	}
	
	private void configButtons(){
		// Maps each "..." button to the field its folder chooser fills. HashMap order is
		// irrelevant because each listener captures its own final entry.
		Map<JButton,JTextField> jButtons = new HashMap<JButton,JTextField>();
		jButtons.put(btnBuscar, dataDir);
		jButtons.put(bPedidoBuscar, pedidoDir);
		jButtons.put(bEtqPath, tEtqPath);
		jButtons.put(bPdvPath, tPdvPath);
		jButtons.put(bTerminalConsultaPath, tTerminalConsultaPath);
		jButtons.put(bBalancaPath, tBalancaPath);
		jButtons.put(bOutrosPath, tOutrosPath);
		
		for(final Map.Entry<JButton, JTextField> jButton : jButtons.entrySet()){
			jButton.getKey().setText("...");
			jButton.getKey().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					btnBuscarActionPerformed(jButton.getValue());
				}
			});
		}
		btnSalvar.setText("Salvar");
		btnSalvar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnSalvarActionPerformed(evt);
			}
		});
	}
	
	/**
	 * With the checkbox unticked, the proxy labels turn grey and the fields become read-only. The
	 * fields keep their text, and the getters still return it whatever the checkbox state.
	 */
	private void toggleLabelView(){
		if(cProxy.isSelected()){
			jLabel6.setForeground(Color.BLACK);
			jLabel7.setForeground(Color.BLACK);
			jLabel8.setForeground(Color.BLACK);
			jLabel9.setForeground(Color.BLACK);
			proxyUrl.setEditable(true);
			username.setEditable(true);
			port.setEditable(true);
			password.setEditable(true);
		}else{
			jLabel6.setForeground(Color.GRAY);
			jLabel7.setForeground(Color.GRAY);
			jLabel8.setForeground(Color.GRAY);
			jLabel9.setForeground(Color.GRAY);
			proxyUrl.setEditable(false);
			username.setEditable(false);
			port.setEditable(false);
			password.setEditable(false);
		}
	}
	
	private void constructComponents() {
		tabPanel = new JTabbedPane();
		pConfigErp = new JPanel();
		pDiretorios = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		lPortaHttp = new JLabel();
		lPastaPedidos = new JLabel();
		jLabel6 = new JLabel();
		jLabel7 = new JLabel();
		jLabel8 = new JLabel();
		jLabel9 = new JLabel();
		lProxy = new JLabel();
		lPdvPath = new JLabel();
		lEtqPath = new JLabel();
		lBalancaPath = new JLabel();
		lTerminalPath = new JLabel();
		lOutrosPath = new JLabel();
		url = new JTextField();
		dataDir = new JTextField();
		btnBuscar = new JButton();
		bPedidoBuscar = new JButton();
		loja = new JFormattedTextField();
		btnSalvar = new JButton();
		httpPort = new JTextField();
		pedidoDir = new JTextField();
		tPdvPath = new JTextField();
		bPdvPath = new JButton();
		tEtqPath = new JTextField();
		bEtqPath = new JButton();
		tBalancaPath = new JTextField();
		bBalancaPath  = new JButton();
		tTerminalConsultaPath = new JTextField();
		bTerminalConsultaPath = new JButton();
		tOutrosPath = new JTextField();
		bOutrosPath = new JButton();
		cProxy = new JCheckBox();
		proxyUrl = new JTextField();
		port = new JTextField();
		username = new JTextField();
		password = new JTextField();
	}

	/**
	 * Shared handler for every "..." button. The chooser opens at the field's current path, or at
	 * "." (the working directory) when the field is empty, and shows only directories.
	 */
	private void btnBuscarActionPerformed(JTextField field) {
		JFileChooser fileChooser = new JFileChooser();
		File file = null;
		if (!field.getText().equals("")) {
			file = new File(field.getText());
		} else {
			file = new File(".");
		}
		fileChooser.setCurrentDirectory(file);
		
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int returnVal = fileChooser.showDialog(this, "Selecione a Pasta");

		// Only an approved choice writes back, as an absolute path; cancelling leaves the field
		// unchanged.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			field.setText(fileChooser.getSelectedFile().getAbsolutePath());
		} 
	}

	/**
	 * Hides instead of disposing, so the modal setVisible(true) call returns to the caller while
	 * the getters can still read the components.
	 */
	private void btnSalvarActionPerformed(java.awt.event.ActionEvent evt) {
		saved = true;
		this.setVisible(false);
	}

	public String getDataDir() {
		return dataDir.getText();
	}

	public void setDataDir(String dataDir) {
		this.dataDir.setText(dataDir);
	}

	public String getLoja() {
		return loja.getText();
	}

	/**
	 * Installs a new LimitaCaracterText document, built with 3, before setting the text. The
	 * setText therefore goes into the replacement document, not the formatted field's previous
	 * one.
	 */
	public void setLoja(String loja) {
		this.loja.setDocument(new LimitaCaracterText(3));
		this.loja.setText(loja);
	}

	public String getUrl() {
		return url.getText();
	}

	public void setUrl(String url) {
		this.url.setText(url);
	}

	public String getPedidoDir() {
		return pedidoDir.getText();
	}

	public void setPedidoDir(String pedidoDir) {
		this.pedidoDir.setText(pedidoDir);
	}

	public String getHttpPort() {
		return httpPort.getText();
	}

	public void setHttpPort(String httpPort) {
		this.httpPort.setText(httpPort);
	}
	
	/**
	 * True only after Salvar was pressed during this dialog's lifetime; hiding by any other route
	 * never sets it.
	 */
	public boolean isSaved(){
		return saved;
	}
	
	/**
	 * Reports the checkbox state, independent of what the proxy fields contain.
	 */
	public boolean getProxy(){
		return cProxy.isSelected();
	}

	public String getProxyUrl(){
		return proxyUrl.getText();
	}
	
	public String getProxyPort(){
		return port.getText();
	}

	public String getProxyUsername(){
		return username.getText();
	}


	/**
	 * Read from a plain JTextField, so the text is shown unmasked while typed.
	 */
	public String getProxyPassword(){
		return password.getText();
	}
	
	/**
	 * The Boolean is unboxed, so passing null throws NullPointerException. When the state changes,
	 * setSelected fires the item listener, so toggleLabelView updates the field editability.
	 */
	public void setProxy(Boolean proxy){
		cProxy.setSelected(proxy);
	}

	public void setProxyUrl(String proxyUrl){
		this.proxyUrl.setText(proxyUrl);
	}

	public void setProxyPort(String proxyPort){
		this.port.setText(proxyPort);
	}

	public void setProxyUsername(String proxyUsername){
		this.username.setText(proxyUsername);
	}


	public void setProxyPassword(String proxyPassword){
		this.password.setText(proxyPassword);
	}

	/**
	 * Despite the parameter name, this fills the "Arquivos de Pdv" field.
	 */
	public void setPdvPath(String precoPath) {
		this.tPdvPath.setText(precoPath);
	}

	public String getPdvPath() {
		return tPdvPath.getText();
	}

	public void setEtqPath(String etqPath) {
		this.tEtqPath.setText(etqPath);
	}

	public String getEtqPath() {
		return tEtqPath.getText();
	}

	public void setOutrosPath(String outrosPath){
		this.tOutrosPath.setText(outrosPath);
	}
	
	public String getOutrosPath(){
		return tOutrosPath.getText();
	}
	
	public void setBalancaPath(String balancaPath) {
		tBalancaPath.setText(balancaPath);
	}

	public String getBalancaPath() {
		return tBalancaPath.getText();
	}
	
	public void setTerminalConsultaPath(String terminalConsultaPath) {
		tTerminalConsultaPath.setText(terminalConsultaPath);
	}

	public String getTerminalConsultaPath() {
		return tTerminalConsultaPath.getText();
	}
}
