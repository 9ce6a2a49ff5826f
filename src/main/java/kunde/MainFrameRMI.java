/*
 * Client window that works over RMI. The constructor makes sure a registry answers, builds socket
 * factories from the settings and exports a callback listener, and init looks up the management
 * object. A worker thread enters run, which picks the catalog or order task by comparing itself
 * with catalogThread and orderThread. Both tasks build an XML request, create a remote context for
 * the partner, register the listener, connect, sign, send and verify a single signed reply. They
 * then parse that reply with the shared parser under a lock, disconnect and release the context.
 * The listener answers certificate and warning callbacks with dialogs.
 */
package kunde;

import idman.mngt.RemoteSocketFactory;
import idman.rmi.RemoteContext;
import idman.rmi.RemoteContextListener;
import idman.rmi.RemoteManagement;
import idman.rmi.impl.RemoteSocketFactoryImpl;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Diese Erweiterung von MainFrame benutzt RMI. Enthaelt Code fuer Kommunikation
 * mit Servern/Remote-Objekten und Implementierung der Server-Interfaces im Client
 */

public class MainFrameRMI extends MainFrame {
    /**
     * Null until init runs; both tasks call it directly for contexts, listener registration,
     * signing and verification.
     */
    protected RemoteManagement manager = null;
    /**
     * Created and exported in the constructor; it is added for each remote context and removed
     * after an exchange that reaches the parse step.
     */
    protected MyRemoteContextListener mrcl = null;      // Callback-Objekt
    /**
     * Supplies the client and server socket factories used to export mrcl, and is also handed to
     * every ClientCustomerRMI.
     */
    protected RemoteSocketFactory factory = null;       // Socket-Factory fuer RMI

    /**
     * Takes the registry host from property rmi.registry and looks up the object bound under the
     * name RemoteManagement, so host h gives the URL //h/RemoteManagement. Lookup failures
     * propagate to the caller.
     */
    public void init(Properties settings) throws Exception {
        String host = settings.getProperty("rmi.registry");
            // URL fuer lookup bestehend aus "//host" und
            // ID des Remote-Objects
        String url = "//"+host+"/"+"RemoteManagement";
            // RemoteObject aus Registry bekommen
        manager  = (RemoteManagement) Naming.lookup(url);
    }

    public MainFrameRMI(Properties settings) {
        super(settings);

            // Titel anpassen
        setTitle("Kunde - RMI");

        try {
                // Registry:
                // ggf. neue Registry erzeugen (auf Default-Port)
            try { LocateRegistry.getRegistry().list(); }
            catch(Exception ex) {
                // Reached when listing the default registry fails; errors while creating one are
                // swallowed, so the constructor still goes on to export the listener.
                try { LocateRegistry.createRegistry(Registry.REGISTRY_PORT); }
                catch(Exception ex2) { ; }
            }
                // Socket-Factory
            factory = new RemoteSocketFactoryImpl(settings);
                // Callback-Objekt
            mrcl = new MyRemoteContextListener(this);
            // Port 0 lets the runtime pick a free port, and callbacks use the factory's sockets. A
            // RemoteException while creating or exporting the listener is only printed, so the
            // frame is still built.
            UnicastRemoteObject.exportObject(mrcl, 0,
                        factory.createClientSocketFactory(),
                            factory.createServerSocketFactory());
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    protected void processWindowEvent(WindowEvent e) {
        // Closing the window ends the JVM at once; super is reached only for other events.
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
                // Programm beenden
            System.exit(0);
        }
            // Parent-Erwartungen erfuellen
        super.processWindowEvent(e);
    }

    /**
     * Thread identity selects the task, and the matching field is reset to null when the task
     * returns. For the catalog task the reset sits in finally. The order task catches its own
     * Exceptions.
     */
    public void run() {
        Thread current = Thread.currentThread();
        if(current==catalogThread) {
            try { realyLoadCatalogRMI(); }
            finally { catalogThread=null; }
        }
        else if(current==orderThread) {
            realyOrderRMI();
            orderThread=null;
        }
    }

    private void realyOrderRMI() {
        try {
            String trusteeIPAddress = null;
            Document doc = null;
            Element bestellung = null;
            log(new Date(), "Erstelle Bestellung", "");
                // ist Bestellung ueberhaupt sinnvoll?
            if (selection.getItemCount()==0) {
                log(new Date(), "Bestellung waere leer", "Abbruch");
                return;
            }

            // The button and the fourth item of the first menu stay disabled while the order runs,
            // and every later exit path re-enables both.
            orderButton.setEnabled(false);
            getJMenuBar().getMenu(0).getItem(3).setEnabled(false);

                // Bestellung als XMLDocument aufbauen
            doc = db.newDocument();
            // Builds the tree as Bestellung with children Kunde, Lorrilor and Zalvilor, each
            // holding name, address and port elements. The imported catalog node,
            // Gesamtbestellung, Ges_Preis and Geld are appended later.
            bestellung = doc.createElement ("Bestellung");
            Element kunde = doc.createElement ("Kunde");
            Element k_name = doc.createElement ("KName");
            Element k_IPAdresse = doc.createElement ("KIPAdresse");
            Element k_Port = doc.createElement ("KPort");
            Element lorrilor = doc.createElement ("Lorrilor");
            Element h_name = doc.createElement ("HName");
            Element h_IPAdresse = doc.createElement ("HIPAdresse");
            Element h_Port = doc.createElement ("HPort");
            Element zalvilor = doc.createElement ("Zalvilor");
            Element t_name = doc.createElement ("TName");
            Element t_adresse = doc.createElement ("TAdresse");
            Element t_telefon = doc.createElement ("TTelefon");
            Element t_IPAdresse = doc.createElement ("TIPAdresse");
            Element t_Port = doc.createElement ("TPort");
            doc.appendChild(bestellung);
            bestellung.appendChild(kunde);
            bestellung.appendChild(lorrilor);
            bestellung.appendChild(zalvilor);
            kunde.appendChild(k_name);
            kunde.appendChild(k_IPAdresse);
            kunde.appendChild(k_Port);
            lorrilor.appendChild(h_name);
            lorrilor.appendChild(h_IPAdresse);
            lorrilor.appendChild(h_Port);
            zalvilor.appendChild(t_name);
            zalvilor.appendChild(t_adresse);
            zalvilor.appendChild(t_telefon);
            zalvilor.appendChild(t_IPAdresse);
            zalvilor.appendChild(t_Port);
            k_name.appendChild(doc.createTextNode(customerData.getPseudonym()));
            k_IPAdresse.appendChild(doc.createTextNode("localhost"));
            k_Port.appendChild(doc.createTextNode(""+customerData.getPortNumber()));
            t_name.appendChild(doc.createTextNode(trusteeData.getPseudonym()));
            t_adresse.appendChild(doc.createTextNode("Adresse"));
            t_telefon.appendChild(doc.createTextNode("0815/77777"));
            // The partner host is kept in the password field of its data object and resolved to a
            // numeric address; an unknown host throws and ends in the outer catch.
            t_IPAdresse.appendChild(doc.createTextNode(InetAddress.getByName(trusteeData.getPassword()).getHostAddress()));
            t_Port.appendChild(doc.createTextNode(""+trusteeData.getPortNumber()));
            h_name.appendChild(doc.createTextNode(traderData.getPseudonym()));
            h_IPAdresse.appendChild(doc.createTextNode(InetAddress.getByName(traderData.getPassword()).getHostAddress()));
            h_Port.appendChild(doc.createTextNode(""+traderData.getPortNumber()));

            // The enumeration is read as the trader entry, which is skipped, then the catalog
            // node, then pairs of item node and Integer quantity until it is exhausted.
            Enumeration orderList = selection.getOrder().elements();
            orderList.nextElement();    // Lorrilor, steht schon in der Bestellung
            Node katalog = (Node)orderList.nextElement();
            // Deep importNode copies the catalog subtree into doc, because nodes owned by another
            // document cannot be appended directly.
            bestellung.appendChild(doc.importNode(katalog, true));
            Element bestList = doc.createElement("Gesamtbestellung");
            bestellung.appendChild(bestList);
            while (orderList.hasMoreElements()) {
                Node item = (Node)orderList.nextElement();
                Integer ordered = (Integer)orderList.nextElement();
                // Each unit gets its own Eintrag, so a quantity of 3 yields three identical
                // entries and 0 yields none.
                for (int i=0;i<ordered.intValue();i++) {
                    Element eintrag = doc.createElement("Eintrag");
                    bestList.appendChild(eintrag);

                    NodeList itemList = item.getChildNodes();
                    Element id_element = doc.createElement("ID");
                    Element price_element = doc.createElement("Preis");
                    // Copies only the first text values of the ID and Preis children; if an item
                    // lacks one, the matching element is still appended but stays empty.
                    for( int k = 0; k < itemList.getLength(); k++ ) {
                            // ID und Preis des Artikels uebernehmen
                        if (itemList.item(k).getNodeName().equals("ID")) {
                            id_element.appendChild(doc.
                            createTextNode(itemList.item(k).getFirstChild().getNodeValue()));
                        }
                        if (itemList.item(k).getNodeName().equals("Preis")) {
                            price_element.appendChild(doc.
                            createTextNode(itemList.item(k).getFirstChild().getNodeValue()));
                        }
                    }
                    eintrag.appendChild(id_element);
                    eintrag.appendChild(price_element);
                }
            }
            Element ges_preis = doc.createElement("Ges_Preis");
            Element geld = doc.createElement("Geld");

                // hier nochmal geschickt einfuellen
            String preisString = ""+(selection.getSum()/100)+","+
                                        (selection.getSum()%100 < 10 ? "0" : "")+(selection.getSum()%100);
            // preisString splits the sum at 100 into units and a two-digit fraction: 1205 gives 12
            // and 5, padded to "12,05", while 1230 gives "12,30". Ges_Preis then holds "DM 12,05".
            ges_preis.appendChild(doc.
                                    createTextNode("DM "+preisString));
            // Geld takes the money field's text exactly as typed, with the same prefix as the
            // total.
            geld.appendChild(doc.
                                createTextNode("DM "+moneyField.getText()));
            bestellung.appendChild(ges_preis);
            bestellung.appendChild(geld);
            log(new Date(), "Bestellung erstellt", "");

                // erzeuge InetAddress fuer Zalvilor
            int trusteePort = trusteeData.getPortNumber();
            // The trustee host is resolved a second time here, now to obtain the InetAddress for
            // the remote context.
            trusteeIPAddress = trusteeData.getPassword();
            String trusteePseudo = trusteeData.getPseudonym();
            InetAddress ia = null;
            try {
                ia = InetAddress.getByName(trusteeIPAddress);
            } catch(UnknownHostException ex) {
                log(new Date(), "Fehler: "+ex.getMessage(), ""); }
            // ia stays null only when the lookup threw UnknownHostException, which has already
            // been logged.
            if (ia==null) {
                log(new Date(), "Partner nicht gefunden", "Abbruch");
                getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
                orderButton.setEnabled(true);
                return;
            }
                // erzeuge Verbindungs-Deskriptor fuer Verbindung zum
                // Zalvilor
            RemoteContext rc =
                    manager.createRemoteContext(ia, trusteePort, trusteePseudo, "Bestellung");
                // erzeuge Client-RMI-Objekt
            ClientCustomerRMI client =
                            new ClientCustomerRMI(rc, manager, factory, settings);
                // jetzt erst Listener registrieren, um
                // alle Callbacks zu kriegen
            manager.addRemoteContextListener(mrcl, rc);

                // drauf los
            boolean result = client.connect();
            // connect reports failure as false rather than by exception; in that case the controls
            // are re-enabled and the task ends.
            if (!result) {
                log(new Date(), "Verbindungsaufbau fehlgeschlagen", "Abbruch");
                getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
                orderButton.setEnabled(true);
                return;
            }
            log(new Date(), "Verbindung hergestellt", "");
            byte[] answer = null;
                // Anforderung und Signatur aufs Netzwerk,
            DOMSource ds = new DOMSource(bestellung);
            // Serializes the Bestellung element to bytes with a fresh Transformer from tf; manager
            // signs these raw bytes within rc, and perform sends the signed form.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Transformer t = tf.newTransformer();
            t.transform(ds, new StreamResult(baos));
            byte[] unsigned = baos.toByteArray();
            baos.close();
            byte[] signed = manager.signDocument(unsigned, rc);
            log(new Date(), "Anforderung signiert", "");
            answer = client.perform(signed);
            log(new Date(), "Anforderung abgeschickt", "");
            // A null reply from perform counts as no answer and is not an exception.
            if (answer==null) {
                log(new Date(), "Keine Antwort erhalten", "Abbruch");
                getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
                orderButton.setEnabled(true);
                return;
            }

            byte[][] results = manager.verifyDocument(answer, rc);
            // Verification must yield exactly one payload; null or any other count is treated as a
            // bad signature.
            if(results==null || results.length!=1) {
                log(new Date(),
                        "Signatur der Lieferung nicht korrekt",
                            "Abbruch");
                getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
                orderButton.setEnabled(true);
                return;
            }

            ByteArrayInputStream bais =
                        new ByteArrayInputStream(results[0]);
            Document answerDoc;
            // The catalog task parses with the same db, so both parses synchronize on it.
            synchronized (db) {     // Parser teilen sich Katalog und Bestellung
                answerDoc = db.parse(bais);
            }
                // disconnect and remove from Manager
            client.disconnect();
            // Cleanup runs only after a verified and parsed reply: disconnect first, then
            // unregister mrcl, then destroy the context.
            manager.removeRemoteContextListener(mrcl, rc);
            manager.destroyRemoteContext(rc);

                // Ergebnisse der Bestellung oder Nachricht

            if (answerDoc.getElementsByTagName("Mangelkunde").getLength()!=0) {
                // A Mangelkunde element anywhere in the reply ends the order without clearing it;
                // the text of the first Status element becomes the log entry.
                NodeList status_node = answerDoc.getElementsByTagName("Status");
                log(new Date(), status_node.item(0).getFirstChild().getNodeValue(), "Abbruch");
                getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
                orderButton.setEnabled(true);
                return;
            }
            // else
            log(new Date(), "Lieferung eingetroffen", "Fertig");
            getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
            orderButton.setEnabled(true);
            // Only a reply without Mangelkunde reaches undoActionPerformed.
            undoActionPerformed();
        } catch(Exception e) {
            // Any Exception from building, resolving, transforming, remote calls or parsing lands
            // here: it is logged, the controls are re-enabled and the trace is printed.
            log(new Date(), "Fehler: "+e.getMessage(), "Abbruch");
            getJMenuBar().getMenu(0).getItem(3).setEnabled(true);
            orderButton.setEnabled(true);
            e.printStackTrace();
        }
    }

    private void realyLoadCatalogRMI() {
        // An already initialized catalog ends the task before any request is built or sent.
        if(catalog.isInitialized()) {
            log(new Date(), "Katalog bereits geladen", "Abbruch");
            return;
        }

        log(new Date(), "Fordere Katalog an", "");
        byte[] answer = null;
        Document document = null;
        try {
                // XML-Dokument per DOM
            document = db.newDocument();

                // Kataloganforderung als XML-Document
            Element katalogAnforderung = document.createElement ("Kataloganforderung");
            Element kunde = document.createElement ("Kunde");
            Element k_name = document.createElement ("KName");
            Element k_IPAdresse = document.createElement ("KIPAdresse");
            Element k_Port = document.createElement ("KPort");
            k_name.appendChild(document.createTextNode(customerData.getPseudonym()));
            // The local host's address is resolved here; a lookup failure ends the task in the
            // first catch.
            k_IPAdresse.appendChild(document.createTextNode(InetAddress.getLocalHost().getHostAddress()));
            k_Port.appendChild(document.createTextNode(""+customerData.getPortNumber()));
            kunde.appendChild(k_name);
            kunde.appendChild(k_IPAdresse);
            kunde.appendChild(k_Port);
            katalogAnforderung.appendChild(kunde);

            Element lorrilor = document.createElement ("Lorrilor");
            Element h_name = document.createElement ("HName");
            Element h_IPAdresse = document.createElement ("HIPAdresse");
            Element h_Port = document.createElement ("HPort");
            h_name.appendChild(document.createTextNode(traderData.getPseudonym()));
            // The trader host comes from the password field of traderData and is resolved; failure
            // aborts before any connection.
            h_IPAdresse.appendChild(document.createTextNode(InetAddress.getByName(traderData.getPassword()).getHostAddress()));
            h_Port.appendChild(document.createTextNode(""+traderData.getPortNumber()));
            lorrilor.appendChild(h_name);
            lorrilor.appendChild(h_IPAdresse);
            lorrilor.appendChild(h_Port);
            katalogAnforderung.appendChild(lorrilor);

            document.appendChild(katalogAnforderung);
        } catch(Exception e) {
            log(new Date(), "Fehler: "+e.getMessage(), "Abbruch");
            System.out.println("MainFrameRMI#realyLoadCatalogRMI: "+e.getMessage());
            return;
        }

        // The second phase reuses the request document and, on success, replaces it with the
        // parsed reply that the code after the try reads.
        try {
                // erzeuge InetAddress fuer Lorrilor
            String traderIPAddress = null;
            int traderPort = traderData.getPortNumber();
            traderIPAddress = traderData.getPassword();
            String traderPseudo = traderData.getPseudonym();
            InetAddress ia = null;
            try {
                ia = InetAddress.getByName(traderIPAddress);
            } catch(UnknownHostException ex) {
                log(new Date(), "Fehler: "+ex.getMessage(), ""); }
            // The catalog task disabled no controls, so its aborts only log.
            if (ia==null) {
                log(new Date(), "Partner nicht gefunden", "Abbruch");
                return;
            }
                // erzeuge Verbindungs-Deskriptor
            RemoteContext rc =
                    manager.createRemoteContext(ia, traderPort, traderPseudo,
                                                "Kataloganforderung");
            ClientCustomerRMI client =
                            new ClientCustomerRMI(rc, manager, factory, settings);
                // jetzt erst Listener registrieren, um
                // alle Callbacks zu kriegen
            manager.addRemoteContextListener(mrcl, rc);
                // connect - send signed request
            if(!client.connect()) {
                log(new Date(), "Verbindungsaufbau fehlgeschlagen", "Abbruch");
                return;
            }
            log(new Date(), "Verbindung hergestellt", "");
            byte[] signed = null;
            byte[] unsigned = null;
                // Anforderung und Signatur aufs Netzwerk,
            DOMSource ds = new DOMSource(document);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Transformer t = tf.newTransformer();
            t.transform(ds, new StreamResult(baos));
            unsigned = baos.toByteArray();
            baos.close();
            signed = manager.signDocument(unsigned, rc);
            log(new Date(), "Anforderung signiert", "");
            answer = client.perform(signed);
            log(new Date(), "Anforderung abgeschickt", "");
            if(answer==null) {
                log(new Date(), "Keine Antwort erhalten", "Abbruch");
                return;
            }
            byte[][] results = manager.verifyDocument(answer, rc);
            // The catalog is accepted only as a single verified payload; anything else aborts
            // before parsing.
            if(results==null || results.length!=1) {
                log(new Date(),
                        "Signatur des Katalogs nicht korrekt",
                            "Abbruch");
                return;
            }
            ByteArrayInputStream bais =
                        new ByteArrayInputStream(results[0]);
            synchronized (db) {     // Parser teilen sich Katalog und Bestellung
                // Overwrites the request document with the catalog reply.
                document = db.parse(bais);
            }
                // disconnect and remove from Manager
            client.disconnect();
            manager.removeRemoteContextListener(mrcl, rc);
            manager.destroyRemoteContext(rc);
        } catch(Exception e) {
            log(new Date(), "Fehler: "+e.getMessage(), "Abbruch");
            System.out.println("MainFrameRMI#realyLoadCatalogRMI: "+e.getMessage());
            return;
        }
            // Lorrilor einlesen
        NodeList lorrilorList = document.getElementsByTagName("Lorrilor");
        // Only the first Lorrilor and the first Katalog_Nr element are passed on; if either is
        // missing, item(0) returns null and that null is handed over.
        selection.setTrader(lorrilorList.item(0));
            // Katalog_Nr einlesen
        NodeList katalog_nrList = document.getElementsByTagName("Katalog_Nr");
        selection.setCatalogNumber(katalog_nrList.item(0));

            // Buecher aus dem erhaltenen Katalog einlesen
        NodeList bookList = document.getElementsByTagName("Book");
        // Sizes the catalog to the number of Book elements before adding; books without children
        // count toward the size but are not added.
        catalog.setArray(bookList.getLength());
        for( int j = 0; j < bookList.getLength(); j++ ) {
            Node e = bookList.item(j);
            String a="";
            if( e.hasChildNodes() ) {
                    // erstes Kind links:
                Node child = e.getFirstChild();
                // Walks the book's children in document order, adding the first text value of
                // Titel and Autor followed by " <> ", then Preis as is. Titel T, Autor A and Preis
                // P give "T <> A <> P". Whitespace text nodes match no name and are skipped.
                do {
                    if(child.getNodeName().equals("Titel") || child.getNodeName().equals("Autor"))
                        a += child.getFirstChild().getNodeValue()+" <> ";
                    if(child.getNodeName().equals("Preis"))
                        a += child.getFirstChild().getNodeValue();
                        // jetzt naechstes Geschwister
                    child = child.getNextSibling();
                } while(child!=null);
                catalog.add(a, bookList.item(j));
            }
        }
        // Money input becomes available only once a catalog has been loaded.
        moneyField.setEnabled(true);
        log(new Date(), "Katalog verf\u00fcgbar", "Fertig");
    }

        // Innerer Callback-Listener fuer checkCertificate
        // und showWarning
    static class MyRemoteContextListener
                extends RemoteObject
                implements RemoteContextListener  {
        /**
         * Parent component for both dialogs.
         */
        private JFrame frame = null;

        public MyRemoteContextListener(JFrame frame)
                throws RemoteException {
            this.frame = frame;
        }
        /**
         * Shows the certificate's text form line by line, followed by the question. Returns 1 for
         * OK and -1 for Cancel or a closed dialog. Returns 0 if anything throws, including a null
         * certificate.
         */
        public int checkCertificate(RemoteContext context, X509Certificate certificate)
                                        throws RemoteException {
        try {
            // The zero-length array only gives toArray the element type, and toArray returns a new
            // array sized to the list.
            String[] args = new String[0];
            ArrayList al = new ArrayList();

                // Vorbereitungen fuer kleines Anzeigefenster
            StringReader sr = new StringReader(certificate.toString());
            BufferedReader bf = new BufferedReader(sr);
            String param = "";
            al.add("Der Kommunikationspartner legte folgendes Zertifikat vor:");
            // Any exception while reading keeps the lines collected so far, and the dialog is
            // still shown.
            try {
                while((param = bf.readLine()) != null) {
                    al.add(param);
                }
            } catch(Exception e) {
            }
                // Drauflosschwaetzen
            al.add("Wollen sie dieses Zertifikat akzeptieren");
            al.add("und die Kommunikation fortsetzen (Ok)");
            al.add("oder die Verbindung abbrechen (Cancel)?");

                // Warnung im Anzeigefenster, Auswahl abwickeln
            args = (String[]) al.toArray(args);
            if(JOptionPane.showConfirmDialog(frame, args, "Zertifikat akzeptieren?", JOptionPane.OK_CANCEL_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE)==JOptionPane.OK_OPTION)
                return 1;
            else
                return -1;
        }
        catch(Throwable t) {
            t.printStackTrace();
            return 0;
        }
        }
        /**
         * Shows the message lines with the given option labels and preselects
         * options[initialOption]; it returns the index of the chosen option, or -1 when the dialog
         * is closed.
         */
        public int showWarning( RemoteContext context,
                                String[] message,
                                String[] options,
                                int initialOption) {

            return JOptionPane.showOptionDialog( frame, message, "Warnung aufgetreten!",
                    JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                            null, options, options[initialOption]);

        }
    }
}
