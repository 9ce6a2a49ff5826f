package lorrilor;

import idman.mngt.Context;

import java.security.MessageDigest;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Takes an order (Bestellungth) from the trustee: checks it against the
 * catalog, stores it in the merchant's order list and builds its delivery
 * (Lieferunght). getBestellung is the delivery, or null when a step failed;
 * getError then holds that step's message.
 */
public class Bestellung {
    private boolean Status = true;
    private String ErrorMsg = "";
    private Document lieferung = null;

    public Document getBestellung() {
        return lieferung;
    }

    public String getError() {
        return ErrorMsg;
    }

    public Bestellung(Document bestell_doc, Lorrilor lorrilor, Context context) {
        // Exactly one verified document is accepted. An empty result (also given for a null order)
        // or several documents count as unsigned.
        Document verDoc[] = lorrilor.verify(bestell_doc, context);
        if (verDoc == null || verDoc.length != 1) {
            Status = false;
            ErrorMsg = "Bestellung nicht signiert.";
            return;
        }
        Document doc = verDoc[0];
        Document katalog = lorrilor.getKatalog();

        // The order must name the catalog this merchant holds. A missing Katalog_Nr reads as "".
        if (!text(doc.getDocumentElement(), "Katalog_Nr").equals(
                text(katalog.getDocumentElement(), "Katalog_Nr"))) {
            Status = false;
            ErrorMsg = "Bestellung ... unbekannte Katalog_Nr";
            return;
        }

        Vector ids = new Vector();
        NodeList liste = doc.getElementsByTagName("ID");
        // The first unknown ID ends the constructor before anything is stored, so an order with
        // any unknown ID is never added to the list.
        for (int i = 0; i < liste.getLength(); i++) {
            String id = liste.item(i).getTextContent();
            if (titel(katalog, id) == null) {
                Status = false;
                ErrorMsg = "Bestellung ... unbekannte ID " + id;
                return;
            }
            // A repeated ID is kept each time and gets its own Ware.
            ids.add(id);
        }

        BestellSatz satz = new BestellSatz(text(doc.getDocumentElement(), "Bestell_ID"),
                Mangel.parsePrice(text(doc.getDocumentElement(), "Ges_Preis")), ids);
        // The order is stored before its delivery is built, so it stays in the list even when
        // liefern fails.
        lorrilor.getBestellList().add(satz);
        liefern(satz, lorrilor);
    }

    /**
     * Builds the delivery of a stored order again (replacement delivery).
     */
    public Bestellung(BestellSatz satz, Lorrilor lorrilor, Context context) {
        // No check and no second entry in the order list, only the delivery again.
        liefern(satz, lorrilor);
    }

    /**
     * The delivery: the merchant, the order's ID and one Ware for each entry,
     * its text and that text's hash as the trustee computes it.
     */
    private void liefern(BestellSatz satz, Lorrilor lorrilor) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("Lieferunght");
            doc.appendChild(root);
            root.appendChild(lorrilor.createLorrilor(doc));
            Element bestell_id = doc.createElement("Bestell_ID");
            bestell_id.appendChild(doc.createTextNode(satz.getBestellID()));
            root.appendChild(bestell_id);
            // digest() resets the MessageDigest, so each hash covers only its own book's text.
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            for (int i = 0; i < satz.getIDs().size(); i++) {
                String book = titel(lorrilor.getKatalog(), (String) satz.getIDs().get(i));
                Element ware = doc.createElement("Ware");
                Element b = doc.createElement("Book");
                Element signatur = doc.createElement("BSignatur_H");
                b.appendChild(doc.createTextNode(book));
                // getBytes and new String use the platform default charset, so the value matches
                // the trustee's only with the same charset.
                signatur.appendChild(doc.createTextNode(
                        new String(digest.digest(book.getBytes())).hashCode() + ""));
                ware.appendChild(b);
                ware.appendChild(signatur);
                root.appendChild(ware);
            }
            // Set only after every Ware is built, so a failure leaves the delivery null rather
            // than partial.
            lieferung = doc;
        } catch (Exception e) {
            Status = false;
            ErrorMsg = "Bestellung ... Lieferung fehlerhaft: " + e;
        }
    }

    /**
     * The text of the first element of that name, "" if there is none.
     */
    private static String text(Element e, String name) {
        NodeList liste = e.getElementsByTagName(name);
        // getElementsByTagName searches all descendants, not just direct children, in document
        // order.
        return liste.getLength() == 0 ? "" : liste.item(0).getTextContent();
    }

    /**
     * The Titel of the catalog entry with this ID, null if there is none.
     */
    private static String titel(Document katalog, String id) {
        NodeList books = katalog.getElementsByTagName("Book");
        for (int i = 0; i < books.getLength(); i++) {
            // The first Book with this ID wins.
            if (text((Element) books.item(i), "ID").equals(id)) {
                return text((Element) books.item(i), "Titel");
            }
        }
        return null;
    }

    /**
     * A stored order: its ID, its total price (as Mangel.parsePrice gives it)
     * and the IDs of its entries.
     */
    public static class BestellSatz {
        private String BestellID;
        private String GesPreis;
        private Vector IDs;

        public BestellSatz(String bestellid, String gespreis, Vector ids) {
            BestellID = bestellid;
            GesPreis = gespreis;
            IDs = ids;
        }

        public String getBestellID() {
            return BestellID;
        }

        public String getGesPreis() {
            return GesPreis;
        }

        public Vector getIDs() {
            return IDs;
        }
    }
}
