/*
 * Acts as a trustee between a customer and a merchant: it takes a signed order, checks it, sends a
 * re-signed order and then a payment to the merchant, checks the merchant's delivery, and returns
 * a signed delivery or a signed complaint. The constructor sets up the LocalManagement instance,
 * the ServerTrustee, a certificate listener and a Swing window, and start() then launches the
 * server. Each request goes through handleRequest, which checks the signature and the prices,
 * builds the Bestellungth and Bezahlung documents and passes each one to sendTo. sendTo opens a
 * new context to the merchant, verifies the reply, and checks both the number of goods and each
 * book's hash. handleRequest stores the item count of each order in warenAnzahl under its order
 * number, and sendTo looks that count up by the Bestell_ID in the merchant's reply.
 */
package zalvilor;

import idman.gui.LocalManagementGUI;
import idman.mngt.Context;
import idman.mngt.impl.LocalManagement;
import idman.rules.ChainEvaluationListener;
import idman.rules.Condition;
import idman.rules.DefaultCertificateListener;
import idman.rules.PseudonymProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Zalvilor implements ChainEvaluationListener, SSONETContextFactory {

    /**
     * Properties given to the constructor and passed unchanged to both LocalManagement and
     * LocalManagementGUI.
     */
    private Properties settings = null;
    /**
     * Creates, registers and unregisters contexts, and does all signing and verifying for this
     * class.
     */
    private LocalManagement manager = null;
    private ServerTrustee server = null;
    private CertificateListener listener = null;
    private LocalManagementGUI ui = null;
    /**
     * Trustee identity fields, copied as text into the Zalvilor block of every document built
     * here; the constructor overwrites the name, the port and, if the lookup succeeds, the IP
     * address.
     */
    private String TName_ = "Charlie";
    private String TAdresse_ = "Dresden Stadtwache 9";
    private String TTelefon_ = "0815/4711";
    private String TIPAdresse_ = "127.0.0.1";
    private String TPort_ = "4012"; //default port
    /**
     * Next order number. handleRequest takes the current value as the Bestell_ID and increments
     * it, then increments it again after signing the order; the first order therefore gets 1 and
     * the next one gets 3.
     */
    private int counter = 1;
    /**
     * Keys and values are Integer objects, so sendTo finds an entry by value with a newly built
     * Integer. handleRequest adds an entry for each order that passes the ID/price count check,
     * and no method here removes one.
     */
    private Hashtable warenAnzahl = new Hashtable(); // Bestell_ID -> Anzahl der bestellten Waren
    /**
     * Namespace-aware factory and builder, static and shared by every instance; they stay null if
     * the static initializer fails, and then every document builder method fails.
     */
    private static DocumentBuilderFactory dbf = null;
    private static DocumentBuilder db = null;
    
    // use standard message digest
    static private MessageDigest digest = null;

    // set up factory
    static {
	// Each resource is created in its own try, so a failure of one does not stop the other from
	// being created; failures are only logged and leave the field null.
	try {
	    dbf = DocumentBuilderFactory.newInstance();
	    dbf.setNamespaceAware(true);
	    db = dbf.newDocumentBuilder();
	}
	catch (Exception e) {
	    System.err.println("Zalvilor<init>: Could not create Factory" + e.getMessage());
	    e.printStackTrace();
	}
	try {
	    digest = MessageDigest.getInstance("SHA1");
	} catch (Exception e) {
	    System.err.println("Zalvilor<init>: Could not create digest: " + e.getMessage());
	    e.printStackTrace();
	}
    }


    /**
     * Callback from the chain evaluator. It prints a fixed line and returns true for every
     * warning, without looking at any argument.
     */
    public boolean doWarning(String warning, Condition condition, String subject, byte[] certificate, Context context, String action) {
	System.out.println("Warning in ChainEvaluator.");
	return true;
    }


    /**
     * @see org.ssonet.net.SSONETContextFactory#createContext()
     */

    public SSONETContext createContext() {
	// Factory method required by SSONETContextFactory. The context is named after the trustee,
	// gets a personal pseudonym and the shared certificate listener, and has no action set.
	Context c = manager.createContext(TName_);
	PseudonymProvider.getPersonalPseudonym(null, null, c);
	c.setOwnActionConfiguration(new ActionConfiguration(3,3,0,0));
	c.addCertificateListener(listener);
	System.out.println("Context created.");
	return c;
    }

    /**
     * Used by sendTo for outgoing connections. aname is the role from chooseRole, and actname is
     * "Bestellung", "Bezahlung" or "Mangel". Unlike the no-argument version, this one also sets
     * the action.
     */
    public Context createContext(String aname, String actname) {
	Context c = manager.createContext(aname);
	PseudonymProvider.getPersonalPseudonym(null, null, c);
	c.addCertificateListener(listener);
	c.setAction(actname);
	c.setOwnActionConfiguration(new ActionConfiguration(3,3,0,0));
	System.out.println("Context created.");
	return c;
    }


    /** Creates a Treuhander with the given settings, trustee name and port
     */
    public Zalvilor(Properties s, String name, String port) {
	// The steps run in order: store identity, resolve the local IP, parse the port, create the
	// manager, then the server and listener, then the GUI. The server and listener receive this
	// object, and createContext reads both manager and listener.
	settings = s;
	TName_ = name;
	TPort_ = port;
	try {
	    // Replaces the IP field with this host's address; if the lookup fails, the stack trace is
	    // printed and the previous value is kept.
	    TIPAdresse_ = InetAddress.getLocalHost().getHostAddress();
	} catch(UnknownHostException e) {
	    e.printStackTrace();
	}
	System.out.println("Zalvilor: " + TName_ + "/" + TIPAdresse_ + ":" + TPort_);

	// If the port string is not a decimal integer, the error is printed and 0 goes to
	// ServerTrustee, while TPort_ still holds the raw string that is written into documents.
	int p = 0;
	try {
	    p = Integer.parseInt(port);
	}
	catch (NumberFormatException e) {
	    e.printStackTrace();
	}

	manager = new LocalManagement(settings);
	// Status text shown by the management layer until start() replaces it.
	manager.setStatus("Initialisiere");

	server = new ServerTrustee(this, p, this);
	listener = new DefaultCertificateListener(this);

	// Only Error is caught, so when the window cannot be created the failure is logged, ui stays
	// null and construction still finishes.
	try {
	    JFrame f = new JFrame(TName_);
	    ui = new LocalManagementGUI(manager, f, settings);
	    f.getContentPane().add(ui);
	    f.setSize(400,400);
	    // Closing the window neither hides it nor stops the trustee.
	    f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	    f.show();
	}
	catch (Error e) {
	    System.err.println("Could not open GUI: " + e.getMessage());
	}
    }

    /**
     * Starts the trustee server
     */
    public void start() {
	// Must run after construction; requests are served only once the server thread has started.
	System.out.println("Zalvilor: gestartet auf: " + TPort_);
	server.start();
	manager.setStatus("Treuhänder bereit.");
    }

    /** List der Dokumente verifizieren und zurückgeben,
     * ein leeres Feld, wenn kein Dokument übergeben wurde
     */

    public Document[] verify(Document d, Context context) {
	// A null document gives an empty array, which handleRequest treats as an invalid signature.
	// Otherwise the manager's result is returned as is, and its length decides the branch in
	// handleRequest.
	if (d == null)
	    return new Document[0];
	else
	    return manager.verifyDocument(d, context);
    }

    /**
     * A null document returns null without calling the manager. getKundeMangel and
     * getLorrilorMangel depend on this when their document could not be created.
     */
    public Document sign(Document d, Context context) {
	if (d == null)
	    return null;
	else
	    return manager.signDocument(d, context);
    }

    /**
     *  Bilden des Hashes eines Strings
     */
    public String hash(String text){
        // Both the String-to-byte and byte-to-String conversions use the platform default charset.
        // The SHA-1 bytes are turned into a String, and that String's hashCode is written out in
        // decimal, so the result can be negative, for example "-1234567". A merchant's BSignatur_H
        // matches only if it was computed the same way.
        byte[] bytes = text.getBytes();
	byte[] digest_bytes = digest.digest(bytes);
	String digestString = new String(digest_bytes);
	String result = digestString.hashCode() + "";
	return(result);
    }

    /**
     * handles the incoming request (document: bestellung) from the customer
     * checks if the bestellung is valid
     * if yes send the bestellung as a bestellungth to the merchant
     * sending in this method means call sendTo to together with the bestellungth document,
     * now a new document (bezahlung) is made from bestellung and all documents will be signed
     * sendTo will return a delivery document, which is sign and send by
     * handleRequest to the customer
     * kundeMangel if the bestellung is invalid
     */
    public Document handleRequest(Document d, Context context) {
	// Every failure follows one rule: store a signed Mangelkunde in res, then throw a bare
	// Exception. Each catch builds a new complaint only if res is still null and then rethrows, so
	// the message of the first failure reaches the customer. On success res becomes the signed
	// Lieferungtk.
	String KName_ = "";         // pseudonym of customer
	String KIPAdresse_ = "";
	String KPort_ = "";
	String HName_ = "";         // pseudonym of salesman
	String HIPAdresse_ = "";
	String HPort_ = "";
	String Katalog_Nr_ = "";
	String Ges_Preis_ = "";
	String Geld_ = "";
	String message = "";
	Document doc_temp;          // document to edit

	Document res = null;	    // return result
	Document bestellungth;	    // order document for the salesman
	Document bezahlung;	    // payment document for the salesman
	Document lieferungtk;	    // delivery document for the customer

	// Paired with unregisterContext just before the return; all exceptions inside the order branch
	// are caught, so that path always reaches the unregister.
	manager.registerContext(context);

	// verify signature of the document
	Document[] docs = this.verify(d, context);
	// Exactly one verified document means a valid order. Null or empty means a rejected signature,
	// and more than one means a protocol violation; both of these end in a complaint with "?" for
	// the customer fields.
	if (docs != null && docs.length == 1){
		try {
		    doc_temp = docs[0];
		    System.out.println(doc_temp);

		    // sortBuchset[i] names the element whose first text child goes into sortBuchtemp[i].
		    // The loop fills indices 0 to 7, replacing the placeholder labels, and index 8 is
		    // never written.
		    String sortBuchset[] = {"KIPAdresse", "KPort", "HName", "HIPAdresse", "HPort", "Katalog_Nr", "Ges_Preis", "Geld"};
		    String sortBuchtemp[] = {"kname", "kipadresse", "kport", "hname", "hipadresse", "hport", "katnr", "gespreis", "geld"}; 
		    
		    doc_temp.getDocumentElement().normalize();

		    // A document counts as an order only if it contains at least one Bestellung element
		    // anywhere.
		    if (doc_temp.getElementsByTagName("Bestellung").getLength() == 0) {
			System.out.println("Zalvilor - Es handelt sich nicht um eine Bestellung!");
			// return mangelkunde
			message = "Kunde: keine Bestellung";
			res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, "?", "?", "?", "?", message);
			throw new Exception();
		    }

		    System.out.println("Zalvilor - Bestellung empfangen - Start Bestellvorgang");


		    // Bestellung zerpflücken

		    // KName festhalten
		    Node im_KName = doc_temp.getElementsByTagName("KName").item(0);
		    if (im_KName == null){
			System.out.println("Zalvilor - Kundeninformationen konnten im Dokument nicht gefunden werden");
			message = "Kunde: keine Kundeninformation";
			res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, "?", "?", "?", "?", message);
			throw new Exception();
		    }
		    // Uses the first KName element's first child; an element with no children throws here,
		    // and the outer catch turns that into the generic complaint.
		    KName_ = im_KName.getFirstChild().getNodeValue();
		    System.out.println("Zalvilor - Name (Pseudonym) des Kunden: " + KName_);
		    // verschiedene Daten holen ...
		    try{
			// A missing element or an element with no children raises a NullPointerException,
			// which this catch handles.
			for (int jj = 0; jj<sortBuchset.length; jj++){
			    String temp = sortBuchset[jj];
			    Node im_bauteile = doc_temp.getElementsByTagName(temp).item(0);
			    Node im_bauteile_wert = im_bauteile.getFirstChild();
			    String value = im_bauteile_wert.getNodeValue();
			    sortBuchtemp[jj] = value;		   			    
			}
		    }catch(Exception e){
			System.out.println("Zalvilor - Es trat ein Fehler beim Auswerten des Dokuments auf");
			e.printStackTrace();
			System.out.println("Zalvilor - Der Vorgang wird abgebrochen!");
			message = "Zalvilor: Bestellverarbeitung fehlerhaft";
			res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, "?", "?", "?", "?", message);
			throw new Exception();			
		    }

		  
		    // Index mapping follows the order of sortBuchset, so a change to that array must be
		    // mirrored here.
		    KIPAdresse_ = sortBuchtemp[0];
		    KPort_ = sortBuchtemp[1];
		    HName_ = sortBuchtemp[2];
		    HIPAdresse_ = sortBuchtemp[3];
		    HPort_ = sortBuchtemp[4];
		    Katalog_Nr_ = sortBuchtemp[5];
		    Ges_Preis_ = sortBuchtemp[6];
		    Geld_ = sortBuchtemp[7];

		    NodeList list = doc_temp.getElementsByTagName("Preis");

		  
		  // hier wird auf Pflicht 2 geprueft
		    try{
			// Amounts are compared as whole cents to avoid float equality. For example, prices
			// "10,00DM" and "2,50DM" sum to 1000 + 250 = 1250, which must equal Ges_Preis
			// "12,50DM", that is 1250, and Geld must give 1250 as well.
			int p_all = 0;
			
			for(int i = 0; i<list.getLength(); i++){
			    Node current_Preis = list.item(i);
			    Node preis_value = current_Preis.getFirstChild();
			    // parsePrice strips the currency letters and turns a comma into a point before
			    // parsing; a value parsePrice cannot clean up throws NumberFormatException, which
			    // is caught below.
			    int temp = Math.round(Float.parseFloat(parsePrice(preis_value.getNodeValue()))*100);
			    p_all = p_all + temp;
			}

			Node current = doc_temp.getElementsByTagName("Ges_Preis").item(0);
			Node preis_value = current.getFirstChild();
			int ges = Math.round(Float.parseFloat(parsePrice(preis_value.getNodeValue()))*100);
			
			// die Summe aller Preise soll dem Gesamtpreis in der Bestellung entsprechen
			if(ges != p_all){
			    System.out.println("Zalvilor - Gesamtpreis entspricht nicht Summe der Einzelpreise!");
			    System.out.println("Zalvilor - Sende MangelKunde-Dokument.");
			    message = "Kunde: Gesamtpreis != sum(Einzelpreise)";
			    res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);
			    throw new Exception();
			}
			
			// der Gesamtpreis soll dem mitgelieferten Geld entsprechen
			int Geld_i = Math.round(Float.parseFloat(parsePrice(Geld_))*100);
 
			if(ges != Geld_i){
			    System.out.println("Zalvilor - Gesamtpreis entspricht nicht dem mitgeliefertem Geld!");
			    System.out.println("Zalvilor - Sende MangelKunde-Dokument.");
			    message = "Kunde: Gesamtpreis != Geld ";
			    res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);
			    throw new Exception();
			}			    
		    }catch(Exception e){
			System.out.println("Es trat ein Fehler beim Auswerten des Preises auf " + e);
			// res is already set when the throw came from one of the two checks above; only
			// unexpected errors such as parse failures get the generic price message.
			if(res == null){
			    e.printStackTrace();
			    message = "Zalvilor: Fehlerhafte Preisauswertung";
			    res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);			    
			}
			System.out.println("Der Vorgang wird abgebrochen!");
			throw new Exception();
		    }

		    // Post-increment: bnummer is the value before the increment.
		    int bnummer =(this.counter++);
		    System.out.println("Zalvilor - beginne Bestellung an Lorrilor zu bearbeiten");
		    Element b_root, b_lorrilor, b_zalvilor, b_katalog_nr;
		    Element b_gesamtbestellung;
		    Element t_name, t_taddresse, t_ttelefon, t_tipadresse, t_tport;
		    Element h_name, h_hipadresse, h_hport, b_bestell_id, b_ges_preis;
	
		    // bestellungth document for the salesman
		    try {
			// Resulting layout: Bestellungth contains Zalvilor (trustee data), Lorrilor (merchant
			// data), Katalog_Nr, Bestell_ID, Gesamtbestellung with one Eintrag (ID, Preis) per
			// item, and Ges_Preis, in that order.
			Document doc = db.newDocument();
			b_root = doc.createElement("Bestellungth");
			b_zalvilor = doc.createElement("Zalvilor");
			b_lorrilor = doc.createElement("Lorrilor");
			b_katalog_nr = doc.createElement("Katalog_Nr");
			b_bestell_id = doc.createElement("Bestell_ID");
			b_ges_preis = doc.createElement("Ges_Preis");
			b_gesamtbestellung = doc.createElement("Gesamtbestellung");
			t_name = doc.createElement("TName");
			t_taddresse = doc.createElement("TAdresse");
			t_ttelefon = doc.createElement("TTelefon");
			t_tipadresse = doc.createElement("TIPAdresse");
			t_tport = doc.createElement("TPort");
			h_name = doc.createElement("HName");
			h_hipadresse = doc.createElement("HIPAdresse");
			h_hport = doc.createElement("HPort");

			b_katalog_nr.appendChild(doc.createTextNode(Katalog_Nr_));
			t_name.appendChild(doc.createTextNode(TName_));
			t_ttelefon.appendChild(doc.createTextNode(TTelefon_));
			t_tipadresse.appendChild(doc.createTextNode(TIPAdresse_));
			t_taddresse.appendChild(doc.createTextNode(TAdresse_));
			t_tport.appendChild(doc.createTextNode(TPort_));
			h_name.appendChild(doc.createTextNode(HName_));
			h_hipadresse.appendChild(doc.createTextNode(HIPAdresse_));
			h_hport.appendChild(doc.createTextNode(HPort_));
			b_bestell_id.appendChild(doc.createTextNode(bnummer + ""));
			b_ges_preis.appendChild(doc.createTextNode(Ges_Preis_));
			
			b_zalvilor.appendChild(t_name);
			b_zalvilor.appendChild(t_taddresse);
			b_zalvilor.appendChild(t_ttelefon);
			b_zalvilor.appendChild(t_tipadresse);
			b_zalvilor.appendChild(t_tport);

			b_lorrilor.appendChild(h_name);
			b_lorrilor.appendChild(h_hipadresse);
			b_lorrilor.appendChild(h_hport);

			// IDs and prices are paired by position in document order, so the i-th ID goes with
			// the i-th Preis; different counts abort the order.
			NodeList alist_bid = doc_temp.getElementsByTagName("ID");
			NodeList alist_preis = doc_temp.getElementsByTagName("Preis");
		
			if (alist_bid.getLength() != alist_preis.getLength()){
			    System.out.println("Zalvilor - Anzahl der Preise != Anzahl der IDs in Bestellung");
			    System.out.println("Zalvilor - Vorgang wird abgebrochen!");
			    message = "Kunde: Anzahl Preise != Anzahl IDs in Bestellung ";
			    res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);
			    throw new Exception();
			}
			else{
			    // This count is what sendTo later compares with the number of Ware elements in the
			    // merchant's delivery.
			    warenAnzahl.put(new Integer(bnummer), new Integer(alist_bid.getLength()));
			}
		
			for(int i = 0; i<alist_bid.getLength(); i++){
			    Node temp_bid = alist_bid.item(i);
			    Node temp_preis = alist_preis.item(i);
			    Element  b_eintrag_temp, b_preis_temp, b_id_temp;
			    b_eintrag_temp = doc.createElement("Eintrag");
			    b_preis_temp = doc.createElement("Preis");
			    b_id_temp = doc.createElement("ID");
			    b_preis_temp.appendChild(doc.createTextNode(temp_preis.getFirstChild().getNodeValue()));
			    b_id_temp.appendChild(doc.createTextNode(temp_bid.getFirstChild().getNodeValue()));

			    b_eintrag_temp.appendChild(b_id_temp);
			    b_eintrag_temp.appendChild(b_preis_temp);
			    b_gesamtbestellung.appendChild(b_eintrag_temp);
			}
	    
			// appendChild order sets the element order of the serialized document.
			b_root.appendChild(b_zalvilor);
			b_root.appendChild(b_lorrilor);
			b_root.appendChild(b_katalog_nr);
			b_root.appendChild(b_bestell_id);
			b_root.appendChild(b_gesamtbestellung);
			b_root.appendChild(b_ges_preis);
			doc.appendChild(b_root);
			bestellungth = doc;
		    }catch(Exception e){
			System.out.println("Zalvilor - Fehler beim Generieren des Bestellungth-Dokuments! " + e);
			if(res == null){
			    e.printStackTrace();
			    message = "Zalvilor: Fehler in Bestellungsgenerierung";
			    res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);
			}
			throw new Exception();
		    }

		    // signiere Bestellung
		    Document signed_bestellungth = sign(bestellungth, context);
		    // The line above signs the order through the manager before it is sent.
		    System.out.println("Zalvilor - signiere die Bestellung an den Lorrilor");
		    this.counter++;

		    // Bestellung an den Lorrilor, die Antwort ist die gepruefte Lieferung
		    Document lieferung_h = sendTo(context, HIPAdresse_, HPort_, signed_bestellungth, Ges_Preis_, "Bestellung");
		    // sendTo returns null when the port is not a number, when the exchange throws, when
		    // the reply is missing, when its signature does not verify to exactly one document, or
		    // when it is not a Lieferunght.
		    if (lieferung_h == null) {
			message = "Zalvilor: Fehler bei Haendlerkontakt";
			res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);
			throw new Exception();
		    }
		    // Goods from the merchant's checked delivery, later copied into the customer's
		    // Lieferungtk.
		    NodeList list_ware = lieferung_h.getElementsByTagName("Ware");

		    System.out.println("Zalvilor - beginne Bezahldokument fuer Lorrilor zu bearbeiten");

		    // bezahlung document for the salesman
		    try {
			// Layout: Bezahlung contains Zalvilor, Lorrilor, Bestell_ID, Ges_Preis and Geld, and
			// uses the same order number as the Bestellungth.
			Document doc = db.newDocument();
			Element z_root = doc.createElement("Bezahlung");
			Element z_zalvilor = doc.createElement("Zalvilor");
			Element z_lorrilor = doc.createElement("Lorrilor");
			Element z_bestell_id = doc.createElement("Bestell_ID");
			Element z_ges_preis = doc.createElement("Ges_Preis");
			Element z_geld = doc.createElement("Geld");
			Element z_taddresse = doc.createElement("TAdresse");
			Element z_tname = doc.createElement("TName");
			Element z_ttelefon = doc.createElement("TTelefon");
			Element z_tipadresse = doc.createElement("TIPAdresse");
			Element z_tport = doc.createElement("TPort");
			Element z_hname = doc.createElement("HName");
			Element z_hipadresse = doc.createElement("HIPAdresse");
			Element z_hport = doc.createElement("HPort");

			z_tname.appendChild(doc.createTextNode(TName_));
			z_ttelefon.appendChild(doc.createTextNode(TTelefon_));
			z_tipadresse.appendChild(doc.createTextNode(TIPAdresse_));
			z_taddresse.appendChild(doc.createTextNode(TAdresse_));
			z_tport.appendChild(doc.createTextNode(TPort_));
			z_hname.appendChild(doc.createTextNode(HName_));
			z_hipadresse.appendChild(doc.createTextNode(HIPAdresse_));
			z_hport.appendChild(doc.createTextNode(HPort_));
			z_bestell_id.appendChild(doc.createTextNode(bnummer + ""));
			z_ges_preis.appendChild(doc.createTextNode(Ges_Preis_));
			// als Geld wird der Gesamtpreis gezahlt
			z_geld.appendChild(doc.createTextNode(Ges_Preis_));

			z_zalvilor.appendChild(z_tname);
			z_zalvilor.appendChild(z_taddresse);
			z_zalvilor.appendChild(z_ttelefon);
			z_zalvilor.appendChild(z_tipadresse);
			z_zalvilor.appendChild(z_tport);

			z_lorrilor.appendChild(z_hname);
			z_lorrilor.appendChild(z_hipadresse);
			z_lorrilor.appendChild(z_hport);

			z_root.appendChild(z_zalvilor);
			z_root.appendChild(z_lorrilor);
			z_root.appendChild(z_bestell_id);
			z_root.appendChild(z_ges_preis);
			z_root.appendChild(z_geld);
			doc.appendChild(z_root);
			bezahlung = doc;
		    }catch(Exception e){
			System.out.println("Zalvilor - Fehler beim Generieren des Bezahlungs-Dokuments! " + e);
			if(res == null){
			    e.printStackTrace();
			    message = "Zalvilor: Fehler bei Bezahlungsgenerierung";
			    res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);
			}
			throw new Exception();
		    }

		    System.out.println("Zalvilor - signierte das Bezahlungsdokument an den Lorrilor");
		    Document signed_bezahlung = sign(bezahlung, context);
		    System.out.println("Zalvilor - sende Bezahlung zum Lorrilor");
		    // The payment still goes through sendTo's full reply handling. Only null is expected
		    // here; a non-null reply is logged and processing continues.
		    if (sendTo(context, HIPAdresse_, HPort_, signed_bezahlung, Ges_Preis_, "Bezahlung") != null) {
			System.out.println("Fehler, nach Bezahlung darf keine Antwort erfolgen!");
			System.out.println("Ignoriert!");
		    }

		    System.out.println("Zalvilor - beginne Lieferung fuer Kunden zu bearbeiten");

		    // lieferungtk document for the customer
		    try {
			// Layout: Lieferungtk contains Zalvilor, Kunde (customer name, IP, port), and then one
			// Ware per merchant Ware with Book and BSignatur_H.
			Document doc = db.newDocument();
			Element l_root = doc.createElement("Lieferungtk");
			Element l_zalvilor = doc.createElement("Zalvilor");
			Element l_kunde = doc.createElement("Kunde");
			Element l_taddresse = doc.createElement("TAdresse");
			Element l_tname = doc.createElement("TName");
			Element l_ttelefon = doc.createElement("TTelefon");
			Element l_tipadresse = doc.createElement("TIPAdresse");
			Element l_tport = doc.createElement("TPort");
			Element l_kname = doc.createElement("KName");
			Element l_kipadresse = doc.createElement("KIPAdresse");
			Element l_kport = doc.createElement("KPort");

			l_tname.appendChild(doc.createTextNode(TName_));
			l_ttelefon.appendChild(doc.createTextNode(TTelefon_));
			l_tipadresse.appendChild(doc.createTextNode(TIPAdresse_));
			l_taddresse.appendChild(doc.createTextNode(TAdresse_));
			l_tport.appendChild(doc.createTextNode(TPort_));
			l_kname.appendChild(doc.createTextNode(KName_));
			l_kipadresse.appendChild(doc.createTextNode(KIPAdresse_));
			l_kport.appendChild(doc.createTextNode(KPort_));

			l_zalvilor.appendChild(l_tname);
			l_zalvilor.appendChild(l_taddresse);
			l_zalvilor.appendChild(l_ttelefon);
			l_zalvilor.appendChild(l_tipadresse);
			l_zalvilor.appendChild(l_tport);

			l_kunde.appendChild(l_kname);
			l_kunde.appendChild(l_kipadresse);
			l_kunde.appendChild(l_kport);

			l_root.appendChild(l_zalvilor);
			l_root.appendChild(l_kunde);

			// Waren des Haendlers in die Lieferung an den Kunden uebernehmen
			for (int i = 0; i<list_ware.getLength(); i++){
			    Element l_ware = doc.createElement("Ware");
			    Element l_book = doc.createElement("Book");
			    Element l_bsign = doc.createElement("BSignatur_H");
			    // appendChild moves a node that is already in the tree, so appending l_book,
			    // l_bsign and l_ware on every pass over the children leaves one copy of each,
			    // placed last.
			    for (Node theCurrentNode = list_ware.item(i).getFirstChild(); theCurrentNode != null; theCurrentNode = theCurrentNode.getNextSibling()) {
				if(theCurrentNode.getNodeName().equals("Book"))
				    l_book.appendChild(doc.createTextNode(theCurrentNode.getFirstChild().getNodeValue()));
				if(theCurrentNode.getNodeName().equals("BSignatur_H"))
				    l_bsign.appendChild(doc.createTextNode(theCurrentNode.getFirstChild().getNodeValue()));
				l_ware.appendChild(l_book);
				l_ware.appendChild(l_bsign);
				l_root.appendChild(l_ware);
			    }
			}
			doc.appendChild(l_root);
			lieferungtk = doc;
		    }catch(Exception e){
			System.out.println("Zalvilor - Fehler beim Generieren des Lieferungs-Dokuments! " + e);
			if(res == null){
			    e.printStackTrace();
			    message = "Zalvilor: Fehler bei Bezahlungsgenerierung";
			    res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);
			}
			throw new Exception();
		    }

		    System.out.println("Zalvilor - signiere das Lieferungssdokument fuer den Kunden");
		    Document signed_lieferungtk = sign(lieferungtk, context);
		    System.out.println("Zalvilor - sende Lieferung zum Kunden");
		    System.out.println("Zalvilor - Vorgang abgeschlossen");
		    // Only reached when every step above succeeded; this replaces any earlier value of
		    // res.
		    res = signed_lieferungtk;
	    	  
		} catch (Exception e) {
		    // Last catch for the order branch; it adds the generic message only when no earlier
		    // step had set a complaint.
		    System.out.println("Zalvilor - Fehler in handleRequest.");
		    if(res == null){
			e.printStackTrace();
			message = "Zalvilor: Fehler bei Anfrageverarbeitung";
			res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, KName_, KIPAdresse_, KPort_, Geld_, message);			    
		    }
		}	
	}else if(docs == null || docs.length == 0){
		System.out.println("Zalvilor - Signatur der Bestellung ueberprueft und NICHT akzeptiert!");
		System.out.println("Zalvilor - Sende MangelKunde-Dokument.");
		message = "Kunde: Ungueltige Signatur";
		res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, "?", "?", "?", "?", message);
	}else{
		// Signatur der Bestellung ueberprueft und akzeptiert
		// trotzdem kein erlaubtes dokument - verletzt protokoll !!!!
		System.out.println("Zalvilor - Signatur der Bestellung ueberprueft und akzeptiert!");
		// Reached when verification gave more than one document.
		System.out.println("Zalvilor - Signatur der Bestellung verletzt Protokoll.");
		System.out.println("Zalvilor - Sende MangelKunde-Dokument.");
		message = "Kunde: Protokollverletzung";
		res = getKundeMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, "?", "?", "?", "?", message);
	}
	manager.unregisterContext(context);
	return res;
    }

    /**
     * Always returns the role Treuhänder
     */
    protected String chooseRole(String IP, int Port) {
	// Protected, so a subclass can choose a role per target; sendTo uses the result as the name of
	// the new context.
	return "Treuhänder";
    }

    /**
     * send message to a merchant
     */
    
    private Document sendTo(Context context, String IP, String Port, Document signed_bestellung_h, String Ges_Preis_, String text_action) {
	// Sends one signed document to the merchant at IP and Port over a new context, and requires a
	// signed Lieferunght in reply. If the goods count or a book hash is wrong, it builds a
	// Mangelhaendler, sends it the same way, and returns whatever that exchange returns, so the
	// merchant's answer to a complaint goes through the same checks.
	System.out.println("Zalvilor - sende signiertes Dokument an den Lorrilor");
	Document salesresult = null;
	try {

	    // A non-numeric port throws NumberFormatException, which the catch below turns into null.
	    int HPort_temp = Integer.parseInt(Port);
	    Context nctx = this.createContext(chooseRole(IP, HPort_temp), text_action);

	    InetAddress addr = null;
	    try {
		// If the host cannot be resolved, the exception is ignored and the target address is set
		// to null.
		addr = InetAddress.getByName(IP);
	    } catch(UnknownHostException e){
	    }
	    nctx.setTargetAddress(addr);
	    nctx.setTargetPort(HPort_temp);
	    
	    TrusteeToSalesMan salesman = new TrusteeToSalesMan(nctx);
	    boolean success = salesman.connect();
	    if (!success)
		{
		    
		}
	    
	    // The new context is registered only while this exchange runs and is unregistered on each
	    // return inside this try.
	    manager.registerContext(nctx);
	    Document result = salesman.perform(signed_bestellung_h);
	    System.out.println("Bestellung abgeschickt -> Zeit : " + new Date()); 
	    if (result == null) {
		manager.unregisterContext(nctx);
		return null;
	    }
	    // Signatur des Haendlers ueberpruefen ...
	    Document[] vresultlist = verify(result, nctx);
	    // The merchant's reply must verify to exactly one document, the same rule handleRequest
	    // applies to the customer.
	    if (vresultlist == null || vresultlist.length != 1){
		System.out.println("Haendlersignatur ungueltig...");
		manager.unregisterContext(nctx);
		return null;
	    }
	    Document vresult = vresultlist[0];
	    salesman.disconnect();
	    manager.unregisterContext(nctx);
	    salesresult = vresult;

	}catch(Exception e){
	    e.printStackTrace();
	    return null;
	}

	Document signed_lieferung_h = salesresult;
	// The caller treats null as a failed merchant contact.
	if (signed_lieferung_h.getElementsByTagName("Lieferunght").getLength() == 0) {
	    System.out.println("Zalvilor - Es handelt sich nicht um eine Lieferung!");
	    return null;
	}
	else {
	    System.out.println("Zalvilor - Lieferung empfangen - Start Bearbeitung");
	}

	// Lieferung zerpflücken:
	// HName, HIPAdresse, HPort, Bestell_ID
	String HName_temp_h = signed_lieferung_h.getElementsByTagName("HName") .item(0).getFirstChild().getNodeValue();
	// These lookups are outside the try, so a missing element throws to the caller, where
	// handleRequest's outer catch turns it into a complaint.
	String HIPAdresse_temp_h = signed_lieferung_h.getElementsByTagName("HIPAdresse") .item(0).getFirstChild().getNodeValue();
	String HPort_temp_h = signed_lieferung_h.getElementsByTagName("HPort") .item(0).getFirstChild().getNodeValue();
	String b_id_ = signed_lieferung_h.getElementsByTagName("Bestell_ID") .item(0).getFirstChild().getNodeValue();
	
	// The following count check needs a Bestell_ID that parses as a decimal integer and matches a
	// key stored by handleRequest. For example, an order sent with ID 3 and two items must come
	// back with Bestell_ID 3 and two Ware elements.
	NodeList list_liefer_h = signed_lieferung_h.getElementsByTagName("Ware");
	System.out.println("Zalvilor - Signatur der Lieferung ueberprueft und akzeptiert");
	
	// testen ob die Anzahl der Elemente der Bestellung ID mit der Anzahl der Elemente in Lieferung uebereinstimmen
	
	if(list_liefer_h.getLength() != ((Integer) warenAnzahl.get(new Integer(b_id_))).intValue()){
	    System.out.println("Anzahl Ware: " + list_liefer_h.getLength());
	    System.out.println("Anzahl in Bestellung: " + ((Integer) warenAnzahl.get(new Integer(b_id_))).intValue());
	    System.out.println("Zalvilor - Anzahl der Waren != Anzahl der bestellten Waren!");
	    System.out.println("Zalvilor - Sende MangelLorrilor-Dokument.");
	    // an Lorrilor MangelLorrilor schicken....
	    // Signatur und Protokoll ist ok, a la Protokoll verwenden wir sendto
	    String nachricht0 = "Zalvilor: Anzahl der Waren != Anzahl der bestellten Waren";
	    // The complaint lists the goods as delivered and is signed before sending; action "Mangel"
	    // marks the new context.
	    Document lorrilorMangel0 = getLorrilorMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, HName_temp_h, HIPAdresse_temp_h, HPort_temp_h, b_id_, Ges_Preis_, nachricht0, list_liefer_h);
	    return sendTo(context, IP, Port, lorrilorMangel0, Ges_Preis_, "Mangel");
	}
	else{
	    // testen ob die hashwerte uebereinstimmen
	    boolean ware_in_ordnung = true;
	    // hier wird nun auch auf Pflicht 2 geprueft - ff.
	    System.out.println("Zalvilor - teste Ware des Haendlers");
	    // Every Ware is checked, even after a mismatch; a Book or BSignatur_H that is missing
	    // stays an empty string and is hashed or compared as such.
	    for (int i = 0; i<list_liefer_h.getLength(); i++){
		Node current = list_liefer_h.item(i);
		
		String Book = "";
		String BSign = "";
		for (Node theCurrentNode = current.getFirstChild(); theCurrentNode != null; theCurrentNode = theCurrentNode.getNextSibling()) {
		    if(theCurrentNode.getNodeName().equals("Book")) Book = theCurrentNode.getFirstChild().getNodeValue();
		    if(theCurrentNode.getNodeName().equals("BSignatur_H")) BSign = theCurrentNode.getFirstChild().getNodeValue();
		}
		// hash(Book) must equal the merchant's BSignatur_H text exactly, as strings.
		String temp_BSign_ = hash(Book);
		if (!BSign.equals(temp_BSign_))
		    ware_in_ordnung = false;
	    }
	    
	    if (!ware_in_ordnung){
		System.out.println("Zalvilor - Fehlerhafte Ware!");
		System.out.println("Zalvilor - Sende MangelLorrilor-Dokument.");
		// an Lorrilor MangelLorrilor schicken....
		String nachricht = "Zalvilor: Fehlerhafte Ware";
		Document lorrilorMangel = getLorrilorMangel(context, TName_, TAdresse_, TTelefon_, TIPAdresse_, TPort_, HName_temp_h, HIPAdresse_temp_h, HPort_temp_h, b_id_, Ges_Preis_, nachricht, list_liefer_h);
		return sendTo(context, IP, Port, lorrilorMangel, Ges_Preis_, "Mangel");
	    }
	    else{
		System.out.println("Zalvilor - Ware ist in Ordnung");
		// The verified delivery is returned, not the signed wire document.
		return signed_lieferung_h;
	    }
	}
    }
   

    /**
     * Builds and signs a Mangelhaendler: Zalvilor, Lorrilor, Reklamation (Begruendung with the
     * reason, then one Ware per delivered item), Bestell_ID and Ges_Preis. If document creation
     * fails, haendlermangel stays null and sign returns null.
     */
    private Document getLorrilorMangel(Context context, String TName_, String TAdresse_, String TTelefon_, String TIPAdresse_, String TPort_, String HName_, String HIPAdresse_, String HPort_, String b_id_, String geldges_, String nachricht, NodeList ware_){
	Document haendlermangel = null;
	Element mangel_root, mangel_zalvilor, mangel_lorrilor, mangel_taddresse, mangel_ttelefon, mangel_tipadresse, mangel_tport, mangel_tname, reklamation;
	Element mangel_hname, mangel_hipadresse, mangel_hport, b_id_e, ges_preis, nachricht_e;
	try {
	    Document doc = db.newDocument();
	    haendlermangel = doc;

	    mangel_root = doc.createElement("Mangelhaendler");
	    mangel_zalvilor = doc.createElement("Zalvilor");
	    mangel_lorrilor = doc.createElement("Lorrilor");
	    reklamation = doc.createElement("Reklamation");
	    b_id_e = doc.createElement("Bestell_ID");
	    ges_preis = doc.createElement("Ges_Preis");

	    mangel_taddresse = doc.createElement("TAdresse");
	    mangel_tname = doc.createElement("TName");
	    mangel_ttelefon = doc.createElement("TTelefon");
	    mangel_tipadresse = doc.createElement("TIPAdresse");
	    mangel_tport = doc.createElement("TPort");
	    mangel_hname = doc.createElement("HName");
	    mangel_hipadresse = doc.createElement("HIPAdresse");
	    mangel_hport = doc.createElement("HPort");

	    nachricht_e = doc.createElement("Begruendung");

	    mangel_tname.appendChild(doc.createTextNode(TName_));
	    mangel_ttelefon.appendChild(doc.createTextNode(TTelefon_));
	    mangel_tipadresse.appendChild(doc.createTextNode(TIPAdresse_));
	    mangel_taddresse.appendChild(doc.createTextNode(TAdresse_));
	    mangel_tport.appendChild(doc.createTextNode(TPort_));
	    mangel_hname.appendChild(doc.createTextNode(HName_));
	    mangel_hipadresse.appendChild(doc.createTextNode(HIPAdresse_));
	    mangel_hport.appendChild(doc.createTextNode(HPort_));
	   
	    b_id_e.appendChild(doc.createTextNode(b_id_));
	    ges_preis.appendChild(doc.createTextNode(geldges_));
	    nachricht_e.appendChild(doc.createTextNode(nachricht));

	    reklamation.appendChild(nachricht_e);

	    // Copies Book and BSignatur_H text from each delivered Ware; as in the Lieferungtk code,
	    // repeated appendChild calls move the nodes rather than duplicating them.
	    for(int i = 0; i<ware_.getLength(); i++){
		Element ware = doc.createElement("Ware");
		Element book = doc.createElement("Book");
		Element bsign = doc.createElement("BSignatur_H");
		
		Node current = ware_.item(i);
		
		for (Node theCurrentNode = current.getFirstChild(); theCurrentNode != null; theCurrentNode = theCurrentNode.getNextSibling()){
		    
		    if(theCurrentNode.getNodeName().equals("Book")) 
			book.appendChild(doc.createTextNode(theCurrentNode.getFirstChild().getNodeValue()));
		    if(theCurrentNode.getNodeName().equals("BSignatur_H")) 
			bsign.appendChild(doc.createTextNode(theCurrentNode.getFirstChild().getNodeValue()));
		   
		    ware.appendChild(book);
		    ware.appendChild(bsign);
		    reklamation.appendChild(ware);
		} 
	    }	   	    	    
	    mangel_zalvilor.appendChild(mangel_tname);
	    mangel_zalvilor.appendChild(mangel_taddresse);
	    mangel_zalvilor.appendChild(mangel_ttelefon);
	    mangel_zalvilor.appendChild(mangel_tipadresse);
	    mangel_zalvilor.appendChild(mangel_tport);
	    mangel_lorrilor.appendChild(mangel_hname);
	    mangel_lorrilor.appendChild(mangel_hipadresse);
	    mangel_lorrilor.appendChild(mangel_hport);
	    
	    mangel_root.appendChild(mangel_zalvilor);
	    mangel_root.appendChild(mangel_lorrilor);
	    mangel_root.appendChild(reklamation);
	    
	    mangel_root.appendChild(b_id_e);
	    mangel_root.appendChild(ges_preis);
	    doc.appendChild(mangel_root);	    	
	} catch(Exception e){
	    System.out.println("Fehler beim Generieren des LorrilorMangel-Dokuments! " + e);
	}	
	// Signed under the context of the failed exchange passed in by sendTo.
	Document signed_mangel_h = sign(haendlermangel, context);
	return signed_mangel_h;
    }
    

    /**
     * Builds and signs a Mangelkunde: Zalvilor, Kunde, Status (the reason text) and Geld, in that
     * order. Customer fields may be "?" when the order could not be read. If document creation
     * fails, kundemangel stays null and sign returns null.
     */
    private Document getKundeMangel(Context context, String TName_, String TAdresse_, String TTelefon_, String TIPAdresse_, String TPort_, String KName_, String KIPAdresse_, String KPort_, String geld_, String status_){
	Document kundemangel = null;
	Element mangel_root, mangel_kunde, mangel_geld, mangel_zalvilor, mangel_status;
	Element mangel_kname, mangel_kipadresse, mangel_kport;
	Element mangel_taddresse, mangel_tname, mangel_ttelefon, mangel_tipadresse, mangel_tport;

	try {
	    Document doc = db.newDocument();
	    kundemangel = doc;
	    mangel_root = doc.createElement("Mangelkunde");
	    mangel_kunde = doc.createElement("Kunde");
	    mangel_zalvilor = doc.createElement("Zalvilor");
	    mangel_geld = doc.createElement("Geld");
	    mangel_status = doc.createElement("Status");
	    
	    mangel_tname = doc.createElement("TName");
	    mangel_taddresse = doc.createElement("TAdresse");
	    mangel_ttelefon = doc.createElement("TTelefon");
	    mangel_tipadresse = doc.createElement("TIPAdresse");
	    mangel_tport = doc.createElement("TPort");
	    mangel_kname = doc.createElement("KName");
	    mangel_kipadresse = doc.createElement("KIPAdresse");
	    mangel_kport = doc.createElement("KPort");
	    
	    // status_ is the message chosen by the first failing check in handleRequest.
	    mangel_status.appendChild(doc.createTextNode(status_));
	    
	    mangel_tname.appendChild(doc.createTextNode(TName_));
	    mangel_taddresse.appendChild(doc.createTextNode(TAdresse_));
	    mangel_ttelefon.appendChild(doc.createTextNode(TTelefon_));
	    mangel_tipadresse.appendChild(doc.createTextNode(TIPAdresse_));
	    mangel_tport.appendChild(doc.createTextNode(TPort_));
	    mangel_kname.appendChild(doc.createTextNode(KName_));
	    mangel_kipadresse.appendChild(doc.createTextNode(KIPAdresse_));
	    mangel_kport.appendChild(doc.createTextNode(KPort_));
	    mangel_geld.appendChild(doc.createTextNode(geld_));
	    
	    mangel_kunde.appendChild(mangel_kname);
	    mangel_kunde.appendChild(mangel_kipadresse);
	    mangel_kunde.appendChild(mangel_kport);
	    
	    mangel_zalvilor.appendChild(mangel_tname);
	    mangel_zalvilor.appendChild(mangel_taddresse);
	    mangel_zalvilor.appendChild(mangel_ttelefon);
	    mangel_zalvilor.appendChild(mangel_tipadresse);
	    mangel_zalvilor.appendChild(mangel_tport);
	    
	    mangel_root.appendChild(mangel_zalvilor);
	    mangel_root.appendChild(mangel_kunde);
	    mangel_root.appendChild(mangel_status);
	    mangel_root.appendChild(mangel_geld);
	    doc.appendChild(mangel_root);

	} catch(Exception e){
	    System.out.println("Fehler beim Generieren des MangelKunde-Dokuments! " + e);
	}
	// signiere mangelkunde
	return sign(kundemangel, context);
    }

 
    /** 
     *  parsen eines Preises, so dass Rest verwendet werden kann
     */
    protected String parsePrice(String preis) {
	// A null input returns the fixed string "666".
	if (preis == null) return "666";
	preis = preis.replace(',', '.');
	// StringTokenizer treats 'D' and 'M' as separate delimiter characters, and the joined tokens
	// remove every D and M. For example, "12,50DM" becomes "12.50DM" and then "12.50", and "1D2M3"
	// becomes "123".
	StringTokenizer t = new StringTokenizer(preis, "DM");
	String res = "";
	while (t.hasMoreTokens())
	    res = res + t.nextToken();
	return res;
    }
	
}
