/*
 * Swing window that shows the two services' credentials and the HTTPS proxy from DispSynch's
 * shared properties, above a read-only report area. Pressing the button copies the form back into
 * those properties and saves them. It then starts the single SynchTask on a new thread unless it
 * is already running. Errors, warnings and info appear as modal dialogs, while reportConsole
 * appends lines to the report area. The properties must be loaded before construction, since field
 * initializers and the constructor read them.
 */
package com.syratec.integrations.leads360.dispsynch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class DispSynchGUI implements DispSynchUI {
	
	private static final Logger LOG = Logger.getLogger(DispSynchGUI.class);
	
	/**
	 * Classpath resource; when getResource returns null the logo is left out of the layout.
	 */
	private final static String FIVE9_LOGO = "/resources/icon/five9_logo_small.gif";
	
	/**
	 * Receives reportConsole lines and is cleared at each new start.
	 */
	JTextArea reportTextArea;
	
	JTextField five9UsernameField;
	/**
	 * Filled from the shared properties in the constructor and read back by startSynch.
	 */
	JTextField leads360UsernameField;
	JTextField httpsProxyHostField;
	JTextField httpsProxyPortField;
	JPasswordField five9PasswField;
	JPasswordField leads360PasswField;
	
	// The passwords as loaded from the config files: the window writes these back, not the typed ones.
	String five9StoredPassword = DispSynch.five9Properties.getProperty("password", "");
	String leads360StoredPassword = DispSynch.leads360Properties.getProperty("password", "");
	
	/**
	 * One task object for the window's lifetime; each start wraps it in a fresh Thread, because a
	 * Thread can be started only once.
	 */
	SynchTask synchTask;
	Thread    synchThread;
	
	/**
	 * Order matters: the look and feel is set before any component is created, and the shared
	 * properties must already hold the three configs the fields are filled from.
	 */
	DispSynchGUI(){
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch ( Exception e ) {
			LOG.info("Error setting system look and feel" + e);
		}
		
		
		// EXIT_ON_CLOSE ends the JVM through System.exit, which runs this hook, so closing the
		// window also calls stopTask on the task.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				LOG.info("GUI Shutdown hook");
				
				if( synchTask != null ){
					synchTask.stopTask();
				}
			}
		});
		
		synchTask = new SynchTask();
		
		
		JFrame frame = new JFrame("Five9 - Velocify disposition synchronization");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// mainPanel stacks two panels in one column: configuration in row 0, reports in row 1.
		JPanel mainPanel = new JPanel(new GridBagLayout());
		frame.setContentPane(mainPanel);
		
		JPanel configPanel = new JPanel(new GridBagLayout());

		JPanel reportsPanel = new JPanel(new BorderLayout());
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		mainPanel.add(configPanel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		// REMAINDER makes the report panel the last one in its row and column.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		// BOTH lets the report panel stretch to the column width, which the configuration panel
		// sets.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		mainPanel.add(reportsPanel, gridBagConstraints);
		
		Border lineBorder = BorderFactory.createLineBorder(Color.black);
		Border configTittledBorder = BorderFactory.createTitledBorder( lineBorder, "Configuration" );
		Border reportTitledBorder = BorderFactory.createTitledBorder( lineBorder, "Synchronization report" );
		
		configPanel.setBorder(configTittledBorder);
		reportsPanel.setBorder(reportTitledBorder);
		
		JLabel five9PasswLabel = new JLabel("Five9 user password:");
		JLabel leads360PasswLabel = new JLabel( "Velocify user password:");
		JLabel leads360UserNameLabel = new JLabel("Velocify user name:");
		JLabel five9UserNameLabel = new JLabel("Five9 user name:");
		JLabel httpsProxyHostLabel = new JLabel("HTTPS proxy host:");
		JLabel httpsProxyPortLabel = new JLabel("HTTPS proxy port:");
		
		five9UsernameField = new JTextField();
		leads360UsernameField = new JTextField();
		httpsProxyHostField = new JTextField();
		httpsProxyPortField = new JTextField();
		five9PasswField = new JPasswordField();
		leads360PasswField = new JPasswordField();
		
		five9UsernameField.setColumns(20);
		// Each field starts from the values currently in the shared properties, including the
		// passwords.
		five9UsernameField.setText(DispSynch.five9Properties.getProperty("username"));
		leads360UsernameField.setColumns(20);
		leads360UsernameField.setText(DispSynch.leads360Properties.getProperty("username"));
		httpsProxyPortField.setColumns(20);
		httpsProxyPortField.setText(DispSynch.envProperties.getProperty("https_proxy_port"));
		httpsProxyHostField.setColumns(20);
		httpsProxyHostField.setText(DispSynch.envProperties.getProperty("https_proxy_host"));
		leads360PasswField.setColumns(20);
		leads360PasswField.setText(DispSynch.leads360Properties.getProperty("password"));
		five9PasswField.setColumns(20);
		five9PasswField.setText(DispSynch.five9Properties.getProperty("password"));
		
		
		// Labels go in column 0 and their fields in column 1, with matching rows 0 to 5, so each
		// label lines up with its field.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(five9UserNameLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(five9PasswLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(leads360UserNameLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(leads360PasswLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(httpsProxyHostLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(httpsProxyPortLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(five9UsernameField, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(five9PasswField, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(leads360UsernameField, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(leads360PasswField, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(httpsProxyHostField, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		configPanel.add(httpsProxyPortField, gridBagConstraints);
		
		URL imgURL = this.getClass().getResource(FIVE9_LOGO);


		if (imgURL != null) {
			ImageIcon five9Icon = new ImageIcon( imgURL );
			JLabel iconLabel = new JLabel();
			iconLabel.setIcon(five9Icon);
			gridBagConstraints = new GridBagConstraints();
			// The logo sits in column 3 across rows 0 to 3, and the button goes below it in row 5.
			gridBagConstraints.gridx = 3;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridheight = 4;
			gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
			configPanel.add(iconLabel, gridBagConstraints);
		}
			
		JButton synchronizeButton = new JButton("Start synchronization");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		configPanel.add(synchronizeButton, gridBagConstraints);
		
		
		// The frame is not packed yet, so getWidth() returns 0; only the 400-pixel height has a
		// visible effect, since the fill stretches the width.
		reportsPanel.setPreferredSize(new Dimension(configPanel.getWidth(),400));
		
		
		reportTextArea = new JTextArea();
		reportTextArea.setSize(600,600);
		reportTextArea.setEditable(false);
		JScrollPane scPane = new JScrollPane(reportTextArea);
		reportsPanel.add(scPane, BorderLayout.CENTER);
		
		// Called on the Swing event thread; the sync work itself runs on synchThread.
		synchronizeButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				startSynch();
			}});
		
		// pack sizes the frame from the components' preferred sizes before it is fixed and shown.
		frame.pack();
		frame.setResizable (false);
		frame.setVisible(true);
		
	}
	
	
	/**
	 * Copies the form values into the shared properties and saves them to disk before every start,
	 * even when a sync is already running. The typed passwords are not saved: they are put in the
	 * shared properties after saving, for the sync to use.
	 */
	private void startSynch(){
		DispSynch.five9Properties.setProperty("username", five9UsernameField.getText() );
		// The stored password is put back before saving because a previous start left the typed
		// one in this property.
		DispSynch.five9Properties.setProperty("password", five9StoredPassword);
		
		DispSynch.leads360Properties.setProperty("username", leads360UsernameField.getText());
		DispSynch.leads360Properties.setProperty("password", leads360StoredPassword);

		DispSynch.envProperties.setProperty("https_proxy_host", httpsProxyHostField.getText());
		DispSynch.envProperties.setProperty("https_proxy_port", httpsProxyPortField.getText());
		
		DispSynch.saveConfig();
		DispSynch.five9Properties.setProperty("password", new String( five9PasswField.getPassword() ));
		DispSynch.leads360Properties.setProperty("password", new String(leads360PasswField.getPassword()));
		
		
		// isRunning is the only check that keeps two threads from running the one SynchTask at
		// once.
		if( !synchTask.isRunning() ){
			// The report of the previous run is cleared only when a new run actually starts.
			reportTextArea.setText("");
			synchThread = new Thread(synchTask);
			synchThread.start();
		}else{
			// A null parent centers the dialog on the screen instead of on the window.
			JOptionPane.showMessageDialog(null, "Synchronization is already in progress", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Each dialog is modal and blocks the calling thread until dismissed; main's warning for
	 * -defconf waits on it.
	 */
	@Override
	public void notifyError(String message) {
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void notifyWarning(String message) {
		JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void reportConsole(String message) {
		// Appends and never replaces; the newline makes each message its own line.
		reportTextArea.append(message + "\n");
	}
	

	@Override
	public void notifyInfo(String message) {
		JOptionPane.showMessageDialog(null, message, "Info", JOptionPane.INFORMATION_MESSAGE);
	}

}
