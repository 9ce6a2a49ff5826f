/*
 * Runs the merchant. The constructor loads the catalog from the Katalog.xml resource, sets up the
 * local identity manager and builds the server; start then opens it. Each request arrives through
 * handleRequest, which verifies the signature, picks a handler by the root element's name and
 * signs the answer with the same context. Bestellung stores orders in bestellList, which the
 * payment check reads; mangelList is filled through addMangelEintrag.
 */
package lorrilor;

import idman.mngt.Context;
import idman.mngt.impl.LocalManagement;
import idman.rules.PseudonymProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The merchant (Händler): answers catalog requests from customers and orders,
 * payments and defect reports from the trustee.
 */
public class Lorrilor implements SSONETContextFactory {
    private Properties settings = null;
    private LocalManagement manager = null;
    private ServerSalesMan server = null;
    private String HName_ = "Bob";
    private String HIPAdresse_ = "127.0.0.1";
    private String HPort_ = "4013";
    private Document katalog = null;
    /**
     * These lists can be reached from more than one ClientSalesMan thread; Vector synchronizes
     * each single call.
     */
    private Vector bestellList = new Vector(); // Bestellung.BestellSatz
    private Vector mangelList = new Vector(); // Mangel.MangelEintrag

    /**
     * Creates a merchant with the given settings, name and port.
     */
    public Lorrilor(Properties s, String name, String port) throws Exception {
        settings = s;
        HName_ = name;
        HPort_ = port;
        try {
            HIPAdresse_ = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        System.out.println("Lorrilor: " + HName_ + "/" + HIPAdresse_ + ":" + HPort_);

        // getResourceAsStream looks beside this class in the lorrilor package; parse throws
        // IllegalArgumentException when the resource is absent, which fails the constructor.
        katalog = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Lorrilor.class.getResourceAsStream("Katalog.xml"));

        manager = new LocalManagement(settings);
        manager.setStatus("Initialisiere");
        // The port is parsed here, so a non-numeric port throws NumberFormatException before
        // anything is started.
        server = new ServerSalesMan(this, Integer.parseInt(port), this);
    }

    public SSONETContext createContext() {
        Context c = manager.createContext(HName_);
        PseudonymProvider.getPersonalPseudonym(null, null, c);
        c.setOwnActionConfiguration(new ActionConfiguration(3, 3, 0, 0));
        System.out.println("Context created.");
        return c;
    }

    /**
     * Starts the merchant's server
     */
    public void start() {
        System.out.println("Lorrilor: gestartet auf: " + HPort_);
        server.start();
        manager.setStatus("Händler bereit.");
    }

    public Document[] verify(Document d, Context context) {
        // A null document gives an empty array, which handleRequest treats like a rejected
        // signature because it needs exactly one verified document.
        if (d == null)
            return new Document[0];
        else
            return manager.verifyDocument(d, context);
    }

    public Vector getBestellList() {
        return bestellList;
    }

    public Vector getMangelList() {
        return mangelList;
    }

    public void addMangelEintrag(Mangel.MangelEintrag eintrag) {
        mangelList.add(eintrag);
    }

    public Document getKatalog() {
        return katalog;
    }

    /**
     * The merchant's element: HName, HIPAdresse, HPort
     */
    public Element createLorrilor(Document doc) {
        Element lorrilor = doc.createElement("Lorrilor");
        String[][] daten = { { "HName", HName_ }, { "HIPAdresse", HIPAdresse_ }, { "HPort", HPort_ } };
        for (int i = 0; i < daten.length; i++) {
            Element e = doc.createElement(daten[i][0]);
            e.appendChild(doc.createTextNode(daten[i][1]));
            lorrilor.appendChild(e);
        }
        return lorrilor;
    }

    /**
     * Answers a request by the root element of the verified document; null
     * is no answer.
     */
    public Document handleRequest(Document d, Context context) {
        // The context stays registered for the whole call and is unregistered after every branch,
        // including rejected and unknown requests.
        manager.registerContext(context);
        Document res = null;
        Document[] docs = verify(d, context);
        if (docs == null || docs.length != 1) {
            System.out.println("Lorrilor - Signatur der Anfrage NICHT akzeptiert!");
        } else {
            // The root name picks the handler; a name not listed below leaves res null, so the
            // client receives a zero-length answer.
            String anfrage = docs[0].getDocumentElement().getNodeName();
            System.out.println("Lorrilor - Anfrage empfangen: " + anfrage);
            if (anfrage.equals("Kataloganforderung")) {
                // The deep clone keeps the shared catalog free of the appended merchant element,
                // which would otherwise pile up with one copy per request.
                Document k = (Document) katalog.cloneNode(true);
                k.getDocumentElement().appendChild(createLorrilor(k));
                res = manager.signDocument(k, context);
            } else if (anfrage.equals("Bestellungth")) {
                // Bestellung gets the received signed document d, not docs[0], because it verifies
                // the document again itself and works on that result.
                Bestellung b = new Bestellung(d, this, context);
                if (b.getBestellung() == null) {
                    System.out.println("Lorrilor - " + b.getError());
                } else {
                    res = manager.signDocument(b.getBestellung(), context);
                }
            } else if (anfrage.equals("Bezahlung")) {
                // A payment produces no answer document, so res stays null.
                bezahlung(docs[0]);
            } else if (anfrage.equals("Mangelhaendler")) {
                Mangel m = new Mangel(d, this, context);
                if (m.getStatus()) {
                    res = manager.signDocument(m.getMangel(), context);
                } else {
                    System.out.println("Lorrilor - " + m.getError());
                }
            }
        }
        manager.unregisterContext(context);
        return res;
    }

    /**
     * Checks the money of a payment against the price of its order.
     */
    private void bezahlung(Document doc) {
        String id = doc.getElementsByTagName("Bestell_ID").item(0).getTextContent();
        // Both amounts pass through Mangel.parsePrice, the same conversion Bestellung applied to
        // Ges_Preis when it stored the order, so equal amounts compare as equal strings.
        String geld = Mangel.parsePrice(doc.getElementsByTagName("Geld").item(0).getTextContent());
        // The first stored order with this ID decides; a later order with the same ID is never
        // reached.
        for (int i = 0; i < bestellList.size(); i++) {
            Bestellung.BestellSatz satz = (Bestellung.BestellSatz) bestellList.get(i);
            if (satz.getBestellID().equals(id)) {
                if (satz.getGesPreis().equals(geld)) {
                    System.out.println("Lorrilor - Bezahlung fuer Bestellung " + id + " erhalten");
                } else {
                    System.out.println("Lorrilor - Bezahlung fuer Bestellung " + id + " stimmt nicht: " + geld);
                }
                return;
            }
        }
        System.out.println("Lorrilor - Bezahlung fuer unbekannte Bestellung " + id);
    }
}
