/*
 * Provides the customer menu: its clear, undo and order items pass straight through to matching
 * methods on the main frame, and its data item opens a separate frame for editing the customer's
 * account data. The menu items and the dialog's two buttons share a single listener, and
 * actionPerformed tells them apart by comparing the event source. The frame reads
 * mainFrame.customerData each time it opens and replaces that object only when OK passes every
 * check. The constructor must assign dataFrame before initComponents runs, because initComponents
 * builds its content.
 */
package kunde;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
 * Customer-Menu
 */
public class Customer extends JMenu implements ActionListener {

  /**
   * Each panel wraps exactly one control in a titled etched border; BorderLayout lets that control
   * take the panel's full width.
   */
  private final JPanel passwordPanel = new JPanel( new BorderLayout() );
  private final JPanel portPanel     = new JPanel( new BorderLayout() );
  private final JPanel namePanel     = new JPanel( new BorderLayout() );
  private final JPanel infoPanel     = new JPanel( new BorderLayout() );
  private final Border passwordBorder = BorderFactory.createTitledBorder(
                                         BorderFactory.createEtchedBorder(),"Passwort" );
  private final Border portBorder    = BorderFactory.createTitledBorder(
                                         BorderFactory.createEtchedBorder(),"Port ?!?" );
  private final Border nameBorder    = BorderFactory.createTitledBorder(
                                         BorderFactory.createEtchedBorder(),"Name" );
  private final Border infoBorder    = BorderFactory.createTitledBorder(
                                         BorderFactory.createEtchedBorder(),"Info" );
  /**
   * These starting texts are only seen before the first opening, since dataItemActionPerformed
   * overwrites every field from customerData.
   */
  private final JTextField passwordField = new JTextField( "kunde1" );
  private final JTextField portField = new JTextField( "3000" );
  private final JTextField nameField = new JTextField( "kunde1" );
  private final JLabel infoField     = new JLabel( " " );
  private final JButton okButton     = new JButton( "Ok" );
  private final JButton noButton     = new JButton( "Cancel" );
  private JMenuItem clearItem        = new JMenuItem( "Katalog löschen" );
  private JMenuItem undoItem         = new JMenuItem( "Bestellung zurücksetzen" );
  private JMenuItem orderItem        = new JMenuItem( "Bestellen" );
  private JMenuItem dataItem         = new JMenuItem( "Kundendaten" );
  /**
   * Target of the menu actions, and owner of the customerData object that the dialog reads and
   * replaces.
   */
  private final MainFrame mainFrame;
  private final JFrame dataFrame;            // für Ltg.-Daten-Eingabe

  /**
   * Konstruktor. Hier werden die Menu-Items in das Customer-Menu
   * eingetragen. Ausserdem der ActionListener jedem Menüeintrag
   * verpasst. */
  public Customer( MainFrame mainFrame ) {
    super();
    setText("Kunde");
    add(clearItem);
    addSeparator();
    add(undoItem);
    add(orderItem);
    add(dataItem);
    clearItem.addActionListener(this);
    undoItem.addActionListener(this);
    orderItem.addActionListener(this);
    dataItem.addActionListener(this);
    this.mainFrame = mainFrame;
    // The frame is created once here and reused; later it is only shown and hidden, never rebuilt.
    dataFrame = new JFrame( "Kunde" );
    initComponents();
  }

  /**
   * ActionListener. */
  public void actionPerformed( ActionEvent e ) {
    // The source is compared by reference, and each source matches at most one branch, so exactly
    // one handler runs per event from a registered component.
    Object source = e.getSource();
    if( source == clearItem )
      clearItemActionPerformed();
    if( source == undoItem )
      undoItemActionPerformed();
    if( source == orderItem )
      orderItemActionPerformed();
    if( source == dataItem )
      dataItemActionPerformed();
    if( source == okButton )
      okButtonActionPerformed();
    if( source == noButton )
      noButtonActionPerformed();
  }

  /**
   * ClearItem: Template in MainFrame aufrufen. */
  private void clearItemActionPerformed() {
    mainFrame.clearActionPerformed();
  }

  /**
   * OrderItem: Template in MainFrame aufrufen. */
  private void orderItemActionPerformed() {
    mainFrame.orderActionPerformed();
  }

  /**
   * UndoItem: Template in MainFrame aufrufen. */
  private void undoItemActionPerformed() {
    mainFrame.undoActionPerformed();
  }

  /**
   * DataItem: Dialogbox anzeigen. */
  private void dataItemActionPerformed() {
    // Textfelder mit akt. Daten füllen
    passwordField.setText( mainFrame.customerData.getPassword() );
    // The int port becomes text through string concatenation, e.g. 3000 becomes "3000".
    portField.setText( "" + mainFrame.customerData.getPortNumber() );
    nameField.setText( mainFrame.customerData.getPseudonym() );
    // A single space, not an empty string, clears the previous validation message while keeping
    // the label's preferred height.
    infoField.setText( " " );
    // The frame keeps its packed size and position between openings, because closing only hides
    // it.
    dataFrame.show();
  }

  /**
   * ok-Button in Dialogbox: Werte rausholen und in CustomerData
   * eintragen. */
  private void okButtonActionPerformed() {
    // PrivateData takes the "Name" field as pseudonym and the "Passwort" field as password.
    String password = passwordField.getText();
    String port = portField.getText();
    String name = nameField.getText();
    int portInt;
    // The checks run in the order password, port, name. The first empty field writes its message
    // into infoField and returns, leaving the dialog open and customerData unchanged.
    if ( password.length() < 1 ) {
      infoField.setText( "Passwort darf nicht leer bleiben." );
      return;
    } if ( port.length() < 1 ) {
      infoField.setText( "Port darf nicht leer bleiben." );
      return;
    } if ( name.length() < 1 ) {
      infoField.setText( "Name darf nicht leer bleiben." );
      return;
    }
    // portnumber als INT ermitteln
    try {
      // parseInt rejects surrounding spaces, so " 3000" fails here too.
      portInt = Integer.parseInt( port );
    } catch ( NumberFormatException nfex ) {
      // -1 lets a single check below reject both unparsable text and numbers under 1; "abc"
      // becomes -1 and "0" stays 0, and both show the same message.
      portInt = -1;
    }
    if ( portInt < 1 ) {
      infoField.setText( "Port muß eine Zahl sein." );
      return;
    }

    // ok,  Daten OK
    mainFrame.customerData = new PrivateData( portInt, name, password );
    // Only reached after all checks pass; the line above replaced customerData with a new object
    // instead of changing the old one.
    dataFrame.setVisible( false );
  }

  /**
   * cancel-Button in Dialogbox: Box schließen. */
  private void noButtonActionPerformed() {
    // The edited text stays in the fields, but the next opening overwrites it from customerData.
    dataFrame.setVisible( false );
  }

  /**
   * Komponenten zum Neuberechnen bringen. Hier wird das
   * Dialogfenster zum Eintragen der Kundendaten gestaltet. */
  private void initComponents () {
    // Closing through the window decoration hides the frame like Cancel does, so the data item can
    // open it again.
    dataFrame.setDefaultCloseOperation( javax.swing.JFrame.HIDE_ON_CLOSE );
    // Rows 0 to 3 each hold one panel that spans both columns and stretches horizontally; row 4
    // puts OK in column 0 and Cancel in column 1.
    dataFrame.getContentPane().setLayout( new GridBagLayout() );

    GridBagConstraints gridBagConstraints1;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = 2;
    gridBagConstraints1.weightx = 100.0;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    // A 20-pixel top inset on the first row, a 20-pixel bottom inset on the last row and 20-pixel
    // side insets throughout frame the form, with 5 pixels between rows.
    gridBagConstraints1.insets = new Insets( 20, 20, 5, 20 );
    passwordPanel.setBorder ( passwordBorder );
    passwordPanel.add ( passwordField );
    dataFrame.getContentPane().add ( passwordPanel, gridBagConstraints1 );

    GridBagConstraints gridBagConstraints4;
    gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 1;
    gridBagConstraints4.gridwidth = 2;
    gridBagConstraints4.weightx = 100.0;
    gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints4.insets = new Insets( 5, 20, 5, 20 );
    portPanel.setBorder ( portBorder );
    portPanel.add ( portField );
    dataFrame.getContentPane().add ( portPanel, gridBagConstraints4 );

    GridBagConstraints gridBagConstraints5;
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 2;
    gridBagConstraints5.gridwidth = 2;
    gridBagConstraints5.weightx = 100.0;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets( 5, 20, 5, 20 );
    namePanel.setBorder ( nameBorder );
    namePanel.add ( nameField );
    dataFrame.getContentPane().add ( namePanel, gridBagConstraints5 );

    GridBagConstraints gridBagConstraints6;
    gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 0;
    gridBagConstraints6.gridy = 3;
    gridBagConstraints6.gridwidth = 2;
    gridBagConstraints6.weightx = 100.0;
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.insets = new Insets( 5, 20, 5, 20 );
    infoPanel.setBorder ( infoBorder );
    infoPanel.add( infoField );
    dataFrame.getContentPane().add ( infoPanel, gridBagConstraints6 );

    GridBagConstraints gridBagConstraints2;
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 4;
    gridBagConstraints2.weightx = 100.0;
    // Without a fill setting, the buttons keep their preferred size and are centred in their
    // cells; the inner insets of 5 and 5 leave 10 pixels between them.
    gridBagConstraints2.insets = new Insets( 5, 20, 20, 5 );
    // The button listeners are registered here, not in the constructor, so these buttons only
    // dispatch once initComponents has run.
    okButton.addActionListener ( this );
    dataFrame.getContentPane().add ( okButton, gridBagConstraints2 );

    GridBagConstraints gridBagConstraints3;
    gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 1;
    gridBagConstraints3.gridy = 4;
    gridBagConstraints3.weightx = 100.0;
    gridBagConstraints3.insets = new Insets( 5, 5, 20, 20 );
    noButton.addActionListener ( this );
    dataFrame.getContentPane().add ( noButton, gridBagConstraints3);


    // pack sizes the frame once, from the preferred sizes of the starting texts.
    dataFrame.pack();
  }

}
