/*
 * Runs the customer window: it loads a catalog from the trader over a signed connection, lets the
 * user move items with counts into a basket, and sends a signed order to the trustee. Button
 * clicks go to actionPerformed, and the public setters let other components switch single
 * controls. Both network jobs share run(), which tells them apart by comparing the current thread
 * with catalogThread or orderThread. Each job builds a DOM request, gets a Context from
 * createContext, connects with ClientCustomer, signs through the Management, sends, verifies the
 * reply, and logs every step through log(). init is kept apart from the constructor and relies on
 * the manager the constructor creates.
 */
package kunde;

import idman.dbi.Database;
import idman.gui.LocalManagementGUI;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.impl.LocalManagement;
import idman.rules.ChainEvaluationListener;
import idman.rules.DefaultCertificateListener;
import idman.rules.SimpleChainEvaluationListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.CheckCertificateDialog;
import org.ssonet.net.SSONETContext;
import org.ssonet.util.Preload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the core class of Kunde.
 * 
 */

public class MainFrame extends JFrame implements ActionListener, Runnable, CertificateListener {

  /**
   * When true, realyOrder writes each basket item node to standard output through the shared
   * Transformer before it reads that item's count.
   */
  public static boolean debug = false;

// Data Structures
  protected final LogModel logModel = new LogModel();
  /**
   * The status table displays the rows that log() adds to logModel.
   */
  protected final JTable status = new JTable(logModel);
  protected final JTextArea description = new JTextArea("");  

  /**
   * Both lists are given this frame when they are built. realyLoadCatalog fills catalog, and
   * addActionPerformed copies catalog's selected entry into selection.
   */
  protected final TheCatalog catalog = new TheCatalog(this);
  protected final MySelectedItems selection = new MySelectedItems(this);

// GUI Layout
  private final JScrollPane catalogPane = new JScrollPane(catalog);
  private final JScrollPane selectionPane = new JScrollPane(selection);
  private final JScrollPane statusPane = new JScrollPane(status);
  private final JScrollPane descriptionPane = new JScrollPane(description);

  /**
   * The three buttons start disabled in initComponents and share one handler, actionPerformed.
   */
  protected final JButton addButton= new JButton( "->");
  protected final JButton removeButton = new JButton( "<-");
  protected final JButton orderButton = new JButton( "Bestellen");

  private final JPanel catalogPanel = new JPanel(new BorderLayout());
  private final JPanel selectionPanel = new JPanel(new BorderLayout());
  private final JPanel statusPanel = new JPanel(new BorderLayout());
  private final JPanel descriptionPanel = new JPanel(new BorderLayout());
  private final JPanel actionPanel = new JPanel(new GridLayout(0,1));
  private final JPanel orderPanel = new JPanel(new GridLayout(0,1));

  /**
   * numberField holds the count used by both add and remove, and non-numeric values or values
   * below 1 are reset to "1". realyOrder copies the moneyField text as typed into the order's Geld
   * element after "DM ".
   */
  protected final JTextField numberField = new JTextField("1");
  protected final JTextField moneyField = new JTextField("");

  private final Border catalogBorder = BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Katalog");
  private final Border selectionBorder = BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Warenkorb");
  private final Border statusBorder = BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Statusmeldungen");
  private final Border descriptionBorder = BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Weitere Informationen");
  private final Border orderBorder = BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Bestellen");

  private final JLabel countLabel = new JLabel("Anzahl");
  private final JLabel moneyLabel = new JLabel("Überwiesenes Geld");
  private final JLabel unitLabel = new JLabel(" DM");
  /**
   * undoActionPerformed restores this initial text, and setTotal writes the same format.
   */
  protected final JLabel totalLabel = new JLabel("Gesamt : 0,00 DM");
  
  private final MyMenuBar menuBar = new MyMenuBar(this);
  
// data of participants
  PrivateData customerData = new PrivateData(3000, "Kunde", "kunde1");
  /**
   * The arguments go to PrivateData as port, pseudonym, then the value that the order and catalog
   * code read back with getPassword and resolve as a host name. The catalog request goes to
   * traderData's host and port, and the order goes to trusteeData's.
   */
  PrivateData traderData = new PrivateData(4013, "Kunde", "localhost");
  PrivateData trusteeData = new PrivateData(4012, "Kunde", "localhost");

// IDMan stuff
  protected Properties settings = null;
  /**
   * The manager reports status in init and handles context creation, registration, signing and
   * verification for both network jobs.
   */
  protected Management manager = null;
  protected CertificateListener listener = null;
  /**
   * chainer is built around this frame, and listener wraps chainer. createContext registers
   * listener on every context, after this frame.
   */
  protected ChainEvaluationListener chainer = null;
  protected LocalManagementGUI ui = null;
  
// threads
  protected Thread catalogThread = null;
  protected volatile Thread orderThread = null;
  
// XML!
  protected static DocumentBuilderFactory dbf = null;
  /**
   * These are built once in the static block. realyLoadCatalog creates its request with db, while
   * realyOrder builds its own factory and builder for each order.
   */
  protected static DocumentBuilder db = null;
  
  protected static  TransformerFactory tf = null;
  protected static Transformer t = null;

  static {
    // If a factory step throws, the error is printed and every field from the failing call onward
    // stays null, so the class still loads.
    try {
      dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      db = dbf.newDocumentBuilder();
      tf = TransformerFactory.newInstance();
      t = tf.newTransformer();
    } catch (ParserConfigurationException e) {
      System.err.println("MainFrame<init>: Could not create Factory" + e.getMessage());
      e.printStackTrace();
    } catch (TransformerConfigurationException e) {
      System.err.println("MainFrame<init>: Could not create Factory" + e.getMessage());
      e.printStackTrace();
    }
    
  }

  /**
   * The loader is created first so that security loading runs while the database connection and
   * certificate GUI are set up. The join at the end blocks, so "Kunde bereit." appears only after
   * loading has finished.
   */
  public void init(Properties aSettings) throws Exception {
    Preload aLoader = new Preload(); // start loading security stuff

// connect to database
    manager.setStatus("Verbinde zu Datenbank");
    // The database access is opened with the same settings, and processWindowEvent releases it
    // with ungetDBI when the main window closes.
    Database.getDBI(aSettings);
    
// And now: open the Certificate UI
    manager.setStatus("Öffne GUI");
    // If the certificate GUI cannot be built, the error is only printed. init goes on and still
    // waits for the loader.
    try {
      JFrame frame = new JFrame("Kunde - Lokal");
      ui = new LocalManagementGUI(manager, frame, aSettings);
      frame.getContentPane().add(ui);
      frame.setSize(400, 400);
      // Closing this secondary window does nothing, so the application ends only through the main
      // frame.
      frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      frame.show();
    } catch (Exception e) {
      System.err.println("Could not open GUI: " + e.getMessage());
    }
    
    manager.setStatus("Warte auf Sicherheitssubsystem");
    aLoader.join();
    
    manager.setStatus("Kunde bereit.");
  }


  public MainFrame(Properties aSettings) {
    super("Kunde");
    settings = aSettings;
    // The manager is created before anything else because the listeners, init and both network
    // jobs all depend on it.
    manager = new LocalManagement(settings);

    chainer = new SimpleChainEvaluationListener(this);
    listener = new DefaultCertificateListener(chainer);
    // Window events are enabled here so that processWindowEvent receives WINDOW_CLOSING even
    // without a registered WindowListener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    setSize(580, 480);

    initComponents();
  }

  /**
   * Present a dialog to the user; accepts the certificate if the user agrees.
   */
  public int checkCertificate(SSONETContext aContext, X509Certificate aCert) {
    // Returns 1 when the user accepts the certificate in the dialog and -1 otherwise. The result
    // is available only once the dialog has been answered.
    if (CheckCertificateDialog.getAnswer("Pseudonym/Zertifikat erhalten", aCert)) return 1;
    else return -1;
  }
  

  public Context createContext(String aPartner, String anAction) {
    // Each call gives a new context for the given partner pseudonym, tagged with the action name
    // ("Kataloganforderung" or "Bestellung" in this class). This frame is added before the default
    // listener, so the dialog path comes first in registration order.
    Context aContext = manager.createContext(aPartner);
    aContext.setAction(anAction);
    aContext.addCertificateListener(this); // this registered to dialog path 
    aContext.addCertificateListener(listener); // Default listener
    aContext.setOwnActionConfiguration(new ActionConfiguration(3, 3, 0 , 0));
   
    System.out.println("Context created.");
    return aContext;
  }

  private void initComponents() {
    // The grid has three columns. Column 0 holds the catalog, the description and the status
    // panel, which spans the full width. Column 1 holds the action buttons. Column 2 holds the
    // basket and the order form.
    getContentPane().setLayout(new GridBagLayout());
    
// CATALOG
    catalogPanel.setBorder(catalogBorder);
    catalogPanel.add(catalogPane);
    
    // The catalog sits at column 0, row 0 and takes 75 of the horizontal weight, against 25 for
    // the basket in column 2.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 75;
    gridBagConstraints.weighty = 50;
    gridBagConstraints.insets = new Insets(20, 20, 5, 5);
    getContentPane().add(catalogPanel, gridBagConstraints);
    
// DESCRIPTION
    descriptionPanel.setBorder(descriptionBorder);
    descriptionPanel.add(descriptionPane);
    // The description sets no weighty, so row 1 keeps its preferred height of about five text rows
    // while the catalog and status rows share the extra space.
    description.setRows(5);
    
    GridBagConstraints gridBagConstraintsC = new GridBagConstraints();
    gridBagConstraintsC.fill = GridBagConstraints.BOTH;
    gridBagConstraintsC.gridx = 0;
    gridBagConstraintsC.gridy = 1;
    gridBagConstraintsC.weightx = 75;
    gridBagConstraintsC.insets = new Insets(5, 20, 5, 5);
    getContentPane().add(descriptionPanel, gridBagConstraintsC);
    
// STATUS
    statusPanel.setBorder(statusBorder);
    statusPanel.add(statusPane);
    
    GridBagConstraints gridBagConstraintsD = new GridBagConstraints();
    gridBagConstraintsD.fill = GridBagConstraints.BOTH;
    gridBagConstraintsD.gridx = 0;
    gridBagConstraintsD.gridy = 2;
    // Status spans all three columns and, with weighty 70 against the catalog's 50, takes the
    // larger share of extra vertical space.
    gridBagConstraintsD.gridwidth = 3;
    gridBagConstraintsD.weightx = 100;
    gridBagConstraintsD.weighty = 70;
    gridBagConstraintsD.insets = new Insets(5, 20, 20, 20);
    getContentPane().add(statusPanel, gridBagConstraintsD);
    
// SELECTION
    selectionPanel.setBorder(selectionBorder);
    selectionPanel.add(selectionPane);
    // The total label sits below the basket list. Its text changes only through setTotal and
    // undoActionPerformed.
    selectionPanel.add(totalLabel, BorderLayout.SOUTH);
    totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    totalLabel.setForeground(Color.red);
    totalLabel.setFont(new Font(null, Font.BOLD, 16));
    
    GridBagConstraints gridBagConstraintsE = new GridBagConstraints();
    gridBagConstraintsE.fill = GridBagConstraints.BOTH;
    gridBagConstraintsE.gridx = 2;
    gridBagConstraintsE.gridy = 0;
    gridBagConstraintsE.weightx = 25;
    gridBagConstraintsE.insets = new Insets(20, 5, 5, 20);
    getContentPane().add(selectionPanel, gridBagConstraintsE);

// ORDEREN    
    orderPanel.setBorder(orderBorder);
    orderPanel.add(moneyLabel);
    JPanel aPanel = new JPanel(new BorderLayout());
    orderPanel.add(aPanel);
    aPanel.add(moneyField, BorderLayout.CENTER);
    aPanel.add(unitLabel, BorderLayout.EAST);
    orderPanel.add(orderButton);
    // The order button stays disabled until setOrderEnabled(true) is called. undoActionPerformed
    // and clearActionPerformed disable it again.
    orderButton.setEnabled(false);
    
    GridBagConstraints gridBagConstraintsF = new GridBagConstraints();
    // The order form fills only horizontally, so it keeps its natural height.
    gridBagConstraintsF.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraintsF.gridx = 2;
    gridBagConstraintsF.gridy = 1;
    gridBagConstraintsF.weightx = 25;
    gridBagConstraintsF.insets = new Insets(5, 5, 5, 20);
    getContentPane().add(orderPanel, gridBagConstraintsF);

//ACTION
    actionPanel.add(addButton);
    actionPanel.add(countLabel);
    actionPanel.add(numberField);
    actionPanel.add(removeButton);
    // Add and remove start disabled, and setAddEnabled and setRemoveEnabled switch them later.
    addButton.setEnabled(false);
    removeButton.setEnabled(false);

    GridBagConstraints gridBagConstraintsG = new GridBagConstraints();
    // Column 1 has no fill, so the buttons keep their preferred size. The top and bottom insets of
    // 40 move them toward the middle of row 0.
    gridBagConstraintsG.gridx = 1;
    gridBagConstraintsG.gridy = 0;
    gridBagConstraintsG.insets = new Insets(40, 5, 40, 5);
    getContentPane().add(actionPanel, gridBagConstraintsG);
    
    addButton.addActionListener(this);
    removeButton.addActionListener(this);
    orderButton.addActionListener(this);
    this.setJMenuBar(menuBar);

  }


  public void actionPerformed(ActionEvent e) {
/**
 * React to ALL the buttons
 */
    Object src = e.getSource();
  
    // Sources are compared by reference, and events from any other source do nothing.
    if(src==addButton) addActionPerformed();
    if(src==removeButton) removeActionPerformed();
    if(src==orderButton) orderActionPerformed();
  }
  
  
  
  protected void processWindowEvent(WindowEvent e) {
/**
 * Catching the window events
 */
    super.processWindowEvent(e);
    // super runs first so registered window listeners still get the event. On closing, errors from
    // releasing the database are ignored and the JVM exits.
    if(e.getID() == WindowEvent.WINDOW_CLOSING) {
        try { Database.ungetDBI();} catch (Exception ex) {}
        System.exit(0); // ... and bye
    }
  }
  

  public void addActionPerformed() {
/**
 * "->"
 * Copy selection from catalog to customers selection
 */
    String countString = numberField.getText();
    int count = 0;
    // Parsing examples: "3" gives 3. "abc" fails and becomes -1, and "0" stays below 1, so both
    // reset the field to "1" and add a single item.
    try { count = Integer.parseInt(countString); }
    catch (NumberFormatException e) {count = -1;}
    if(count<1) {
      numberField.setText("1"); // default
      count = 1;
    }
    // The selected index, its XML node from the catalog and its display text go to selection.add
    // together with the count.
    int position = catalog.getSelectedIndex();
    Node entry = catalog.getNode(position);
    String title = catalog.getSelectedItem();
    selection.add(position, entry, title, count);
// no current selection after...thats why the button has to be deactivatet
    removeButton.setEnabled(false);
    selection.setLastSelectedIndex(-1);
  }
  
  
  protected void removeActionPerformed() {
/**
 * "<-"
 * Removes the given count of the selected entry from customers selection
 */
    String countString = numberField.getText();
    int count = 0;
    // Uses the same count rule as addActionPerformed: unparsable or values below 1 become 1.
    try { count = Integer.parseInt(countString); }
    catch (NumberFormatException e) {count = -1;}
    if(count<1) {
      numberField.setText("1"); // default
      count = 1;
    }
    int position = selection.getSelectedIndex();
    // selection.sub receives the basket index and the count, and selection decides what remains.
    selection.sub(position, count);
  }
  
  
  /**
   * This is synchronized so two clicks cannot start two order threads. run() clears orderThread
   * once realyOrder finishes; the field is volatile, so this thread sees that.
   */
  public synchronized void orderActionPerformed() {
    if(orderThread!=null) return;
    orderThread = new Thread(this);
    orderThread.start();
  }
  
  
  public void run() {
    Thread thisThread = Thread.currentThread();
    // One Runnable serves both workers, and the current thread's identity picks the job. The field
    // is reset afterwards, even when the job throws, so that the next request can start a new
    // thread.
    if(thisThread==catalogThread) {
      try { realyLoadCatalog(); }
      finally { catalogThread = null; }
      return;
    } 
    if(thisThread==orderThread) {
      // realyOrder catches Exception itself, so an order failure still reaches the reset below.
      realyOrder();
      orderThread = null;
      return;
    } 
    
  }
    
  private void realyOrder() {
/**
 * Builds the order document, signs it and sends it to the trustee.
 */
    try {
      Document order = null;
      log(new Date(), "Erstelle Bestellung", "");
//  get the selected items and build the order
      if(selection.getItemCount()==0) {
        log(new Date(), "Bestellung waere leer", "Abbruch");
        return;
      }
      orderButton.setEnabled(false);
      // The fourth item of the first menu is disabled along with the order button while the order
      // runs. Each return below, and the catch block, enables both again.
      this.getJMenuBar().getMenu(0).getItem(3).setEnabled(false);

      // A fresh namespace-aware builder is made for each order instead of using the shared static
      // one.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      order = builder.newDocument();

      Element bestellung = order.createElement("Bestellung");
      Element buyer = order.createElement("Kunde");
      Element buyerName = order.createElement("KName");
      Element buyerAdress = order.createElement("KIPAdresse");
      Element buyerPort = order.createElement("KPort");

      Element reseller = order.createElement("Lorrilor");
      Element resellerName = order.createElement("HName");
      Element resellerAdress = order.createElement("HIPAdresse");
      Element resellerPort = order.createElement("HPort");

      Element trustee = order.createElement("Zalvilor");
      Element trusteeName = order.createElement("TName");
      Element trusteePostal = order.createElement("TAdresse");
      Element trusteePhone = order.createElement("TTelefon");
      Element trusteeAdress = order.createElement("TIPAdresse");
      Element trusteePort = order.createElement("TPort");

      // Bestellung holds Kunde, Lorrilor and Zalvilor in that order. The copied item node,
      // Gesamtbestellung, Ges_Preis and Geld follow later.
      order.appendChild(bestellung);
      bestellung.appendChild(buyer);
      bestellung.appendChild(reseller);
      bestellung.appendChild(trustee);
      
      buyer.appendChild(buyerName);
      buyer.appendChild(buyerAdress);
      buyer.appendChild(buyerPort);
      
      reseller.appendChild(resellerName);
      reseller.appendChild(resellerAdress);
      reseller.appendChild(resellerPort);
      
      trustee.appendChild(trusteeName);
      trustee.appendChild(trusteePostal);
      trustee.appendChild(trusteePhone);
      trustee.appendChild(trusteeAdress);
      trustee.appendChild(trusteePort);
      
      buyerName.appendChild(order.createTextNode(customerData.getPseudonym()));
      // The customer address is the literal "localhost", while the catalog request sends this
      // host's IP address. Ports are written as decimal text.
      buyerAdress.appendChild(order.createTextNode("localhost"));
      buyerPort.appendChild(order.createTextNode("" + customerData.getPortNumber()));
      
      trusteeName.appendChild(order.createTextNode(trusteeData.getPseudonym()));
      trusteePostal.appendChild(order.createTextNode("Adresse"));
      trusteePhone.appendChild(order.createTextNode("0815/77777"));
      // The getPassword values are resolved here. An UnknownHostException at this point reaches
      // the outer catch, which logs it, aborts the order and re-enables the controls.
      trusteeAdress.appendChild(order.createTextNode(InetAddress.getByName(trusteeData.getPassword()).getHostAddress()));
      trusteePort.appendChild(order.createTextNode("" + trusteeData.getPortNumber()));
      
      resellerName.appendChild(order.createTextNode(traderData.getPseudonym()));
      resellerAdress.appendChild(order.createTextNode(InetAddress.getByName(traderData.getPassword()).getHostAddress()));
      resellerPort.appendChild(order.createTextNode("" + traderData.getPortNumber()));
   
      // The enumeration is read in sequence: one element, then a node that is copied under
      // Bestellung, then alternating item node and Integer count.
      Enumeration selectedItems = selection.getOrder().elements();
// the first element is imported but not appended
      order.importNode((Node)(selectedItems.nextElement()), true);
      bestellung.appendChild(order.importNode((Node)(selectedItems.nextElement()), true));
// this is the total list
      Element total = order.createElement("Gesamtbestellung");
      bestellung.appendChild(total);
      
      // Example: an item node followed by Integer 2 adds two Eintrag elements under
      // Gesamtbestellung, each with its own ID and Preis copied from that item.
      while(selectedItems.hasMoreElements()) {
        Node b = (Node)(selectedItems.nextElement());
        int times = 0;
        try {
          if(debug) t.transform(new DOMSource(b), new StreamResult(System.out));
          // If the next element is not an Integer, or the enumeration has run out, the error is
          // logged and times stays 0, so that item adds no entries.
          times = ((Integer)(selectedItems.nextElement())).intValue();
        } catch (Exception e) {
          log(new Date(), "Cast (Integer) failed.", e.toString());
        }

// hier ist wieder total...
        for(int ii=0; ii<times; ii++) {
          Element eintrag = order.createElement("Eintrag");
          total.appendChild(eintrag);
// for each position we copy the information out of the array
          NodeList CH = b.getChildNodes();
          Element isbn = order.createElement("ID");
          Element price = order.createElement("Preis");
          for(int i=0; i<CH.getLength(); i++) {
            if(CH.item(i).getNodeName().equals("ID")) {
              isbn.appendChild(order.createTextNode(CH.item(i).getFirstChild().getNodeValue()));
            }
            if(CH.item(i).getNodeName().equals("Preis")) {
              price.appendChild(order.createTextNode(CH.item(i).getFirstChild().getNodeValue()));
            }
          }
          eintrag.appendChild(isbn);
          eintrag.appendChild(price);
        }
      }
      Element preis = order.createElement("Ges_Preis");
      Element gelds = order.createElement("Geld");
      // Example: a getSum() of 1205 gives 12, and the remainder 5 is padded to "05", so "12,05". A
      // sum of 1230 gives "12,30".
      String Preisstring = "" + selection.getSum()/100 + "," + (selection.getSum()%100 < 10 ? "0" : "") + selection.getSum()%100;
      preis.appendChild(order.createTextNode("DM "+Preisstring));
      gelds.appendChild(order.createTextNode("DM "+moneyField.getText()));
      bestellung.appendChild(preis);
      bestellung.appendChild(gelds);
      
      log(new Date(), "Bestellung erstellt", "");

  // create context
      String partner = trusteeData.getPassword(); 
      int port = trusteeData.getPortNumber();

      // The context is named after the trustee pseudonym, while the connection target is the
      // resolved host and port from trusteeData.
      Context customerContext = createContext(trusteeData.getPseudonym(), "Bestellung");

      InetAddress address = null;
      try {
        address = InetAddress.getByName(partner);
      } catch (UnknownHostException e) {
        address = null;
      }
      // On resolution failure the order is logged as aborted and both controls become usable again
      // so the user can retry.
      if (address == null) { // setup connection
        log(new Date(), "Partner nicht gefunden", "Abbruch");
        this.getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
        orderButton.setEnabled(true);
        return;
      }

      customerContext.setTargetAddress(address);
      customerContext.setTargetPort(port);

      ClientCustomer customer = new ClientCustomer(customerContext);
      // connect() reports failure by returning false, and the order then aborts with the controls
      // restored.
      if(!customer.connect()) { // failed
        log(new Date(), "Verbindungsaufbau fehlgeschlagen", "Abbruch");
        this.getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
        orderButton.setEnabled(true);
        return;
      }

      // The context is registered only after a successful connect, and it is unregistered only
      // after the reply has verified.
      manager.registerContext(customerContext);
      log(new Date(), "Verbindung hergestellt", "");
// sign order
      Document signedDoc = null;
      signedDoc = manager.signDocument(order, customerContext);
      log(new Date(), "Bestellung signiert", "");
// send document
      log(new Date(), "Sende Bestellung", "");
      // perform sends the signed order and returns the reply, and a null result means no answer
      // arrived.
      Document delivery = customer.perform(signedDoc);
// check if delivery was received
      if(delivery==null) {
        log(new Date(), "Keine Antwort erhalten", "Abbruch");
        this.getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
        orderButton.setEnabled(true);
        return;
      }
      // A valid reply must verify to exactly one document, which then replaces the raw reply for
      // the analysis below.
      Document[] del = manager.verifyDocument(delivery, customerContext);
      if(del==null || del.length!=1) {
        log(new Date(), "Signatur der Lieferung nicht korrekt", "Abbruch");
        this.getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
        orderButton.setEnabled(true);
        return;
      }
      delivery = del[0];
      customer.disconnect();
      manager.unregisterContext(customerContext);
// analyse delivery
      NodeList errors = delivery.getElementsByTagName("Mangelkunde");
      // Any Mangelkunde element marks a rejected order, and the text of the first Status element
      // becomes the log message.
      if(errors.getLength()!=0) {
        NodeList status = delivery.getElementsByTagName("Status");
        log(new Date(), status.item(0).getFirstChild().getNodeValue(), "Abbruch");
        this.getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
        orderButton.setEnabled(true);
        return;
      }
      log(new Date(), "Lieferung eingetroffen", "Fertig");
      this.getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
      orderButton.setEnabled(true);
      // On success the basket is emptied through undoActionPerformed, which disables the order
      // button that was just enabled.
      undoActionPerformed();
    } catch (Exception e) {
      log(new Date(), "Fehler: " + e.getMessage(), "Abbruch");
      this.getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
      orderButton.setEnabled(true);
      e.printStackTrace();
    } 
  }
  

  public void log(Date aDate, String aDescription, String aState) {
/**
 * Writes a new entry to the log list
 */
    if(aState==null) aState = "";
    // The model feeds the status table. The same line goes to the console with the state in
    // parentheses only when it is not empty, so ("Sende Bestellung", "") prints the date, a tab
    // and "Sende Bestellung".
    logModel.log(aDate, aDescription, aState);
    
    System.out.println(aDate.toString() + ": \t" + aDescription + (aState.equals("")?"":(" (" + aState +")")));
  }
  
  
  public void undoActionPerformed() {
/**
 * Empties the current order
 */
    selection.removeAll();
    selection.setLastSelectedIndex(-1);
    selection.resetSum();
    selection.resetList();
// Buttons disable
    removeButton.setEnabled(false);
    totalLabel.setText("Gesamt : 0,00 DM");
    orderButton.setEnabled(false);
  }
  
  
  public void clearActionPerformed() {
/**
 * Clears ALL, also the catalog
 */
    undoActionPerformed(); // Cancels the order, selections are cleared
// and now the catalog
    catalog.removeAll();
    // Together with the initialized flag being reset next, this lets realyLoadCatalog fetch and
    // fill the catalog again instead of stopping with "Katalog bereits geladen".
    catalog.setArray(0); // nodes are cleared otherwise we get
// to much content appended :'(  
    catalog.setInitialized(false);
    catalog.setLastSelectedItem(-1);
    catalog.setCount(0);
    addButton.setEnabled(false);
    numberField.setText("1");
    // The count and money inputs are disabled here. A successful realyLoadCatalog enables
    // moneyField again at its end.
    numberField.setEnabled(false);
    moneyField.setText("0,00");
    moneyField.setEnabled(false);
    description.setText("");
    
    orderButton.setEnabled(false);
  }
  
  
  public void loadCatalog() {
    // A request made while a load is still running is ignored, and run clears the field when the
    // load ends.
    if(catalogThread!=null) return;
    catalogThread = new Thread(this);
    catalogThread.start();
  }
 
    
  private void realyLoadCatalog() {
/**
 * Creates a connection to the trader and requests an
 * catalog he holds...in XML
 */
    if(catalog.isInitialized()) { // the catalog and its description are loaded yet
      log(new Date(), "Katalog bereits geladen", "Abbruch");
      return;
    }
    log(new Date(), "Fordere Katalog an", "");

    Document Katalog = null;
    try {
      // The request is built with the shared static builder. Its root Kataloganforderung holds
      // Kunde, with this host's IP address, and Lorrilor, with the trader's resolved address.
      Document KReq = db.newDocument();
      Element RootK = KReq.createElement("Kataloganforderung");
      
      Element KuInfo = KReq.createElement("Kunde");
      Element KuName = KReq.createElement("KName");
      Element KuIP = KReq.createElement("KIPAdresse");
      Element KuPort = KReq.createElement("KPort");
      
      KuName.appendChild(KReq.createTextNode(customerData.getPseudonym()));
      KuIP.appendChild(KReq.createTextNode(InetAddress.getLocalHost().getHostAddress()));
      KuPort.appendChild(KReq.createTextNode("" + customerData.getPortNumber()));
      KuInfo.appendChild(KuName);
      KuInfo.appendChild(KuIP);
      KuInfo.appendChild(KuPort);
      
      RootK.appendChild(KuInfo);
      
      Element HaInfo = KReq.createElement("Lorrilor");
      Element HaName = KReq.createElement("HName");
      Element HaIP = KReq.createElement("HIPAdresse");
      Element HaPort = KReq.createElement("HPort");
      
      HaName.appendChild(KReq.createTextNode(traderData.getPseudonym()));
      HaIP.appendChild(KReq.createTextNode(InetAddress.getByName(traderData.getPassword()).getHostAddress()));
      HaPort.appendChild(KReq.createTextNode("" + traderData.getPortNumber()));
      HaInfo.appendChild(HaName);
      HaInfo.appendChild(HaIP);
      HaInfo.appendChild(HaPort);
      
      RootK.appendChild(HaInfo);
      KReq.appendChild(RootK);
       
  // create context
      String partner = traderData.getPassword();
      int port = traderData.getPortNumber();
      // The context is named after the trader pseudonym, and the target is the resolved host and
      // port from traderData.
      Context customerContext = createContext(traderData.getPseudonym(), "Kataloganforderung");
  // resolve address
      InetAddress address = null;
      try {
        address = InetAddress.getByName(partner);
      } catch (UnknownHostException e) {
        address = null;
        log(new Date(), "Fehler: " + e.getMessage(), "");
      }
      // Unlike realyOrder, failures here change no controls, because none were disabled
      // beforehand.
      if (address == null) { // setup connection
        log(new Date(), "Partner nicht gefunden", "Abbruch");
        return;
      }
      customerContext.setTargetAddress(address);
      customerContext.setTargetPort(port);
  // open connection
      ClientCustomer CC = new ClientCustomer(customerContext);
      if(!CC.connect()) { // failed
        log(new Date(), "Verbindungsaufbau fehlgeschlagen", "Abbruch");
        return;
      }
      manager.registerContext(customerContext);
      log(new Date(), "Verbindung hergestellt", "");
// now we can sign the document
      Document signedDoc = null;
      signedDoc = manager.signDocument(KReq, customerContext);
      log(new Date(), "Anforderung signiert", "");
// and send it to the trader
      Document Output = CC.perform(signedDoc);
      log(new Date(), "Anforderung abgeschickt", "");
// get the document and verify it
      if(Output==null) {
        log(new Date(), "Keine Antwort erhalten", "Abbruch");
        return;
      }
      // The catalog reply must verify to exactly one document.
      Document[] doc = manager.verifyDocument(Output, customerContext);
      if(doc==null || doc.length!=1) {
        log(new Date(), "Signatur des Katalogs nicht korrekt", "Abbruch");
        return;
      }
      Katalog = doc[0];
      // Katalog is assigned only on this success path, and every earlier return leaves the method
      // before the parsing below.
      CC.disconnect();
      manager.unregisterContext(customerContext);

    } catch (Exception ex) {
      log(new Date(), "Fehler: " + ex.getMessage(), "Abbruch");
      System.out.println("MainFrame#realyLoadCatalog: " + ex.getMessage());
      return;
    }
    
// we are ready here: Katalog holds the document in xmlnodes
// write the nodes into the catalog
    
    NodeList Lorrilor = Katalog.getElementsByTagName("Lorrilor");
    // The first Lorrilor and Katalog_Nr elements of the reply go to selection, and every Book
    // element is a candidate catalog entry.
    selection.setTrader(Lorrilor.item(0));
    NodeList Katalog_Nr = Katalog.getElementsByTagName("Katalog_Nr");
    selection.setCatalogNumber(Katalog_Nr.item(0));
    NodeList books = Katalog.getElementsByTagName("Book");
  // ready with metainformation
    catalog.setArray(books.getLength());
    for(int i=0; i<books.getLength(); i++) {
      Node single_book = books.item(i);
      String description = "";
      if(!single_book.hasChildNodes()) continue;
      else {
          // Example: children Titel "A", Autor "B" and Preis "9,90" in that order give "A <> B <>
          // 9,90". The text follows the child order, and other children add nothing.
          Node single_book_entry = single_book.getFirstChild();
          do {
              if(single_book_entry.getNodeName().equals("Titel") || single_book_entry.getNodeName().equals("Autor"))
                  description=description+single_book_entry.getFirstChild().getNodeValue()+" <> ";
              if(single_book_entry.getNodeName().equals("Preis"))
                  description=description+single_book_entry.getFirstChild().getNodeValue();
              single_book_entry = single_book_entry.getNextSibling();                
          } while(single_book_entry!=null);
          // Each entry keeps its Book node, so addActionPerformed can pass it on to the basket
          // through catalog.getNode.
          catalog.add(description, books.item(i));
      }
    }
    // Enabling the money field lets the user fill in the order form now that a catalog is present.
    moneyField.setEnabled(true); 
    log(new Date(), "Katalog verfügbar","Fertig"); 
  }
 
 
  public void setDescription(String text) {
    description.setText(text);
  }
  
  
  public void clearDescription() {
    description.setText("");
  }
  
  
  /**
   * These public setters each switch one control, so other components can change the frame's state
   * without reaching its fields.
   */
  public void setAddEnabled(boolean state) {
    addButton.setEnabled(state);
  }
  
  
  public void setNumberEnabled(boolean state) {
    numberField.setEnabled(state);
  }
  
  
  public void setNumber(String value) {
    numberField.setText(value);
  }
  
  /**
   * The value is expected to be already formatted: "12,05" shows "Gesamt : 12,05 DM".
   */
  public void setTotal(String value) {
    totalLabel.setText("Gesamt : " + value + " DM");
  }
  
  
  public void setOrderEnabled(boolean state) { 
    orderButton.setEnabled(state);
  }
  
  
  public void setRemoveEnabled(boolean state) {
    removeButton.setEnabled(state);
  }
  

}
