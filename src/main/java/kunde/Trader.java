/*
 * Menu for the intermediary's connection data, which is kept as a PrivateData in
 * mainFrame.traderData. One item asks mainFrame to load the catalog. The other opens a dialog that
 * initComponents builds once; it is filled from traderData on each opening and written back only
 * when Ok passes validation. The same object listens to both menu items and both dialog buttons,
 * and actionPerformed dispatches by event source.
 */
package kunde;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Hält die Signatur, die Adresse und den Port des Zwischenhändlers.<br>
 * Das Aussehen dieses Mneüs ist auch auf die Angaben des Zwischenhändlers
 * angepaßt.
 */
public class Trader extends JMenu implements ActionListener
{
	private final JPanel hostPanel = new JPanel(new BorderLayout());
	private final JPanel portPanel = new JPanel(new BorderLayout());
	private final JPanel namePanel = new JPanel(new BorderLayout());
	private final JPanel infoPanel = new JPanel(new BorderLayout());

	private final Border hostBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Adresse");
	private final Border portBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Port");
	private final Border nameBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rolle");
	private final Border infoBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Info");

	/**
	 * These defaults are seen only until the dialog is first opened, since each opening overwrites
	 * them from traderData.
	 */
	private final JTextField hostField = new JTextField("127.0.0.1");
	private final JTextField portField = new JTextField("4012");
	private final JTextField nameField = new JTextField("Kunde");
	/**
	 * Shows validation messages and is reset to a single space on every opening.
	 */
	private final JLabel infoField = new JLabel(" ");
	private final JFrame dataFrame = new JFrame("Händler");
	private final JButton okButton = new JButton("Ok");
	private final JButton noButton = new JButton("Cancel");
	private final JMenuItem dataItem = new JMenuItem("H"+new Character((char)228)+"ndlerdaten");
	private final JMenuItem getKItem = new JMenuItem("Katalog anfordern");
	private MainFrame mainFrame = null;


	/**
	 * Konstruktor.
	 * @param mainFrame Dieses Objekt wird vor allem gebraucht um die PrivateData
	 * 	des Zwischenhändlers zu verwalten.
	 */
	public Trader(MainFrame mainFrame)
	{
		setText("H"+new Character((char)228)+"ndler");
		add(getKItem);
		addSeparator();
		add(dataItem);

		getKItem.addActionListener(this);
		dataItem.addActionListener(this);
		this.mainFrame = mainFrame;
		initComponents();
	}


	/**
	 * Ersetzt das Kommazeichen eines Preises in der Zeichenkette durch einen
	 * Punkt. Ist dieses getan, so wird noch die Zeichenkette "DM" falls
	 * vorhanden entfernt.
	 * @param price Das zu verarbeitende Preiszeichenkette.
	 * @return Die bereinigte Preiszeichenkette.
	 */
	protected static String parsePrice(String price)
	{
		// Example: "12,50 DM" becomes "12.50 DM", q is 6, and the result is "12.50 " with the
		// space kept; every comma is replaced but only the first "DM" is removed.
		String s = price.replace(',','.');
		int q = s.indexOf("DM");
		if(q==-1) return s;
		int l = s.length();

		return s.substring(0,q)+s.substring(q+2,l);
	}


	/**
	 * Verarbeitet Aktionen des Benutzers an diesem Menü.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if(source == getKItem) getKItemActionPerformed();
		if(source == dataItem) dataItemActionPerformed();
		if(source == okButton) okButtonActionPerformed();
		if(source == noButton) noButtonActionPerformed();
	}


	/**
	 * Loading itself is left entirely to mainFrame.
	 */
	private void getKItemActionPerformed()
	{
		mainFrame.loadCatalog();
	}


	private void dataItemActionPerformed()
	{
		// The address field is filled from getPassword, and Ok later passes the address as the
		// third PrivateData argument.
		hostField.setText(mainFrame.traderData.getPassword());
		portField.setText(""+mainFrame.traderData.getPortNumber());
		nameField.setText(mainFrame.traderData.getPseudonym());
		infoField.setText(" ");
		dataFrame.show();
	}


	private void okButtonActionPerformed()
	{
		String host = hostField.getText();
		String port = portField.getText();
		String name = nameField.getText();
		// Checks run in the order address, port, role. The first failure writes its message to the
		// info label and returns, which leaves the dialog open and traderData unchanged.
		if(host.length()<1)
		{
			infoField.setText("Adresse darf nicht leer bleiben.");
			return;
		}
		if(port.length()<1)
		{
			infoField.setText("Port darf nicht leer bleiben.");
			return;
		}
		if(name.length()<1)
		{
			infoField.setText("Rolle darf nicht leer bleiben.");
			return;
		}
		int iPort;
		// Non-numeric text maps to -1, so it gets the same message as 0 or a negative number;
		// "abc" and "0" are both rejected, while "4012" is accepted.
		try {iPort = Integer.parseInt(port);}
		catch(NumberFormatException e) {iPort = -1;}
		if(iPort<1)
		{
			infoField.setText("Port mu"+new Character((char)223)+
			                  " eine positive, ganze Zahl sein.");
			return;
		}

		// A new PrivateData replaces the old object instead of changing it, with port, role and
		// address in that order.
		mainFrame.traderData = new PrivateData(iPort,name,host);
		dataFrame.setVisible(false);
	}


	private void noButtonActionPerformed()
	{
		// Edits are discarded, and the next opening refills the fields from traderData.
		dataFrame.setVisible(false);
	}


	private void initComponents()
	{
		// Closing only hides the frame, so the same instance and its fields can be shown again.
		dataFrame.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
		// Five grid rows: the four titled panels span both columns in rows 0 to 3, and Ok and
		// Cancel share row 4; the 20-pixel outer insets frame the whole dialog.
		dataFrame.getContentPane().setLayout(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints gridBagConstraints;

		gridBagConstraints = new java.awt.GridBagConstraints();
		  gridBagConstraints.gridx = 0;
		  gridBagConstraints.gridy = 0;
		  gridBagConstraints.gridwidth = 2;
		  gridBagConstraints.weightx = 100.0;
		  gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		  gridBagConstraints.insets = new java.awt.Insets(20, 20, 5, 20);
		hostPanel.setBorder(hostBorder);
		hostPanel.add(hostField);
		dataFrame.getContentPane().add(hostPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		  gridBagConstraints.gridx = 0;
		  gridBagConstraints.gridy = 1;
		  gridBagConstraints.gridwidth = 2;
		  gridBagConstraints.weightx = 100.0;
		  gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		  gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 20);
		portPanel.setBorder(portBorder);
		portPanel.add(portField);
		dataFrame.getContentPane().add(portPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		  gridBagConstraints.gridx = 0;
		  gridBagConstraints.gridy = 2;
		  gridBagConstraints.gridwidth = 2;
		  gridBagConstraints.weightx = 100.0;
		  gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		  gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 20);
		namePanel.setBorder(nameBorder);
		namePanel.add(nameField);
		dataFrame.getContentPane().add(namePanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		  gridBagConstraints.gridx = 0;
		  gridBagConstraints.gridy = 3;
		  gridBagConstraints.gridwidth = 2;
		  gridBagConstraints.weightx = 100.0;
		  gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		  gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 20);
		infoPanel.setBorder(infoBorder);
		infoPanel.add(infoField);
		dataFrame.getContentPane().add(infoPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		  gridBagConstraints.gridx = 0;
		  gridBagConstraints.gridy = 4;
		  gridBagConstraints.weightx = 100.0;
		  gridBagConstraints.insets = new java.awt.Insets(5, 20, 20, 5);
		// Registering the buttons here, once per Trader, gives actionPerformed a single event per
		// click; a second call would add duplicate listeners.
		okButton.addActionListener(this);
		dataFrame.getContentPane().add(okButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		  gridBagConstraints.gridx = 1;
		  gridBagConstraints.gridy = 4;
		  gridBagConstraints.weightx = 100.0;
		  gridBagConstraints.insets = new java.awt.Insets(5, 5, 20, 20);
		noButton.addActionListener(this);
		dataFrame.getContentPane().add(noButton, gridBagConstraints);

		// Sizes the frame to its preferred layout size, which is the size dataItemActionPerformed
		// shows it at, since no bounds are set there.
		dataFrame.pack();
	}


}
