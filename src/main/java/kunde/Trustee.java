/*
 * Menu for the trustee's connection data, which is kept as a PrivateData in mainFrame.trusteeData.
 * Its single item opens a dialog that initComponents builds once; on each opening it is refilled
 * from trusteeData and placed over mainFrame. Ok writes a new PrivateData back only after
 * validation, and Cancel just hides the dialog. The same object listens to the item and both
 * buttons, and actionPerformed dispatches by source.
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
 * Hält die Signatur, die Adresse und den Port eines Treuhänders<br>
 * Das Aussehen dieses Mneüs ist auch auf die Angaben des Treuhänders
 * angepaßt.
 */
public class Trustee extends JMenu implements ActionListener
{
	private final JPanel hostPanel = new JPanel(new BorderLayout());
	private final JPanel portPanel = new JPanel(new BorderLayout());
	private final JPanel namePanel = new JPanel(new BorderLayout());
	private final JPanel infoPanel = new JPanel(new BorderLayout());

	private final Border hostBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Adresse");
	private final Border portBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Port");
	private final Border nameBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rolle");
	private final Border infoBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Info");

	private final JTextField hostField = new JTextField("127.0.0.1");
	/**
	 * These defaults are seen only until the first opening overwrites them from trusteeData.
	 */
	private final JTextField portField = new JTextField("4013");
	private final JTextField nameField = new JTextField("Kunde");
	private final JLabel infoField = new JLabel(" ");
	private final JFrame dataFrame = new JFrame("Treuhänder");
	private final JButton okButton = new JButton("Ok");
	private final JButton noButton = new JButton("Cancel");
	private final JMenuItem dataItem = new JMenuItem("Treuh"+new Character((char)228)+"nderdaten");
	private MainFrame mainFrame = null;


	/**
	 * Konstruktor.
	 * @param mainFrame Dieses Objekt wird vor allem gebraucht um die PrivateData
	 * 	des Treuhänders zu verwalten.
	 */
	public Trustee(MainFrame mainFrame)
	{
		setText("Treuh"+new Character((char)228)+"nder");
		add(dataItem);

		dataItem.addActionListener(this);
		this.mainFrame = mainFrame;
		initComponents();
	}


	/**
	 * Verarbeitet Aktionen des Benutzers an diesem Menü.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if(source == dataItem) dataItemActionPerformed();
		if(source == okButton) okButtonActionPerformed();
		if(source == noButton) noButtonActionPerformed();
	}


	private void dataItemActionPerformed()
	{
		// getLocationOnScreen requires mainFrame to be showing on screen, or AWT throws
		// IllegalComponentStateException.
		java.awt.Point p = mainFrame.getLocationOnScreen();
		  java.awt.Insets insets = mainFrame.getInsets();
		// The address field is filled from getPassword, and Ok later passes the address as the
		// third PrivateData argument.
		hostField.setText(mainFrame.trusteeData.getPassword());
		portField.setText(""+mainFrame.trusteeData.getPortNumber());
		nameField.setText(mainFrame.trusteeData.getPseudonym());
		infoField.setText(" ");
		// Places the dialog at the top-left of mainFrame's inner area with a fixed 360x330 size,
		// overriding the packed size; for example, a frame at (100, 50) with left inset 8 and top
		// inset 30 gives (108, 80).
		dataFrame.setBounds(p.x+insets.left, p.y+insets.top, 360, 330);
		dataFrame.setVisible(true);
		dataFrame.show();
	}


	private void okButtonActionPerformed()
	{
		String host = hostField.getText();
		String port = portField.getText();
		String name = nameField.getText();
		// Checks run in the order address, port, role. The first failure writes its message to the
		// info label and returns, which leaves the dialog open and trusteeData unchanged.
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
		// "abc" and "0" are both rejected, while "4013" is accepted.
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
		mainFrame.trusteeData = new PrivateData(iPort,name,host);
		dataFrame.setVisible(false);
	}


	private void noButtonActionPerformed()
	{
		// Edits are discarded, and the next opening refills the fields from trusteeData.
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
		// Registering the buttons here, once per Trustee, gives actionPerformed a single event per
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

		// The packed size is used only until the first opening sets fixed bounds.
		dataFrame.pack();
	}


}
