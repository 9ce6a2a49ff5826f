/*
 * Handles a signed defect report for an earlier order and, if it is accepted, places a replacement
 * order. The constructor runs four steps in order. readData verifies the report through Lorrilor
 * and extracts the parties, the order ID and the total price. checkBestellung finds the order with
 * that ID and requires the same price string, checkMangel records the report or raises its repeat
 * count, and repeatBestellung builds the replacement. Each step runs only while Status is still
 * true, and the failing step leaves its message for getError.
 */
package lorrilor;

import idman.mngt.Context;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Mangel {
    /**
     * Starts true and is only ever set to false; ErrorMsg then holds the message of the step that
     * failed.
     */
    private boolean Status = true;
    private String ErrorMsg = "";
    private MangelSatz neuerMangel = new MangelSatz();
    /**
     * Set by checkBestellung only when ID and price both match; repeatBestellung builds the
     * replacement from it.
     */
    private Bestellung.BestellSatz mangelBestellung = null;
    /**
     * Stays null unless repeatBestellung receives a document from Bestellung.
     */
    private Document mangel = null;
    private Context context = null;

    public boolean getStatus() {
        return Status;
    }

    public String getError() {
        return ErrorMsg;
    }

    public Document getMangel() {
        return mangel;
    }


    public Mangel(Document mangel_doc, Lorrilor lorrilor, Context con) {
        context = con;

        readData(mangel_doc, lorrilor);

        if (Status) {
            checkBestellung(lorrilor);
        }

        if (Status) {
            checkMangel(lorrilor);
        }

        if (Status) {
            repeatBestellung(lorrilor);
        }
    }

    /**
     * Turns commas into dots and removes the first "DM", keeping any spaces around it: "12,50 DM"
     * becomes "12.50 ". checkBestellung compares the result as a plain string, so it must match
     * the stored order price character for character.
     */
    protected static String parsePrice(String price) {
        price = price.replace(',', '.');
        int pos = price.indexOf("DM");
        String result = "";
        if (pos == -1) {
            result = price;
        } else {
            int len = price.length();
            result = price.substring(0, pos)
                    + price.substring(pos + 2, len);
        }
        return result;
    }

    /**
     * Returns the index of the entry for this order ID in the merchant's defect list, or -1 if
     * there is none.
     */
    protected int isAlreadyMangel(String bestellid, Lorrilor lorrilor) {
        int statusid = -1;
        int size = 0;
        Vector mangelliste = lorrilor.getMangelList();
        if (mangelliste.isEmpty()) {
            return statusid;
        }
        size = mangelliste.size();
        MangelEintrag mangeleintrag = null;
        String mangelid = "";
        // The first entry whose order ID equals the given one exactly, including case, wins.
        for (int x = 0; x < size; x++) {
            mangeleintrag = (MangelEintrag) mangelliste.get(x);
            mangelid = mangeleintrag.getBestellID();
            if (mangelid.equals(bestellid)) {
                statusid = x;
                break;
            }
        }
        return statusid;
    }

    protected void readData(Document mangel_doc, Lorrilor lorrilor) {

        Document verDoc[];
        // Fields are read from the document returned by verify, not from the received one.
        verDoc = lorrilor.verify(mangel_doc, context);

        if ((verDoc != null) && (verDoc.length == 1)) {
            mangel_doc = verDoc[0];

            // Only the first Zalvilor element is read. Any child whose name is not listed is
            // skipped.
            NodeList liste = mangel_doc.getElementsByTagName("Zalvilor");

            if (liste.getLength() == 0) {
                ErrorMsg = "Mangel ... kein Zalvilor gefunden";
                Status = false;
                return;
            }

            // getElementsByTagName searches the whole document, so the first Zalvilor in document
            // order is used wherever it sits.
            Node node = liste.item(0);
            String name = "";
            String tadresse = "";
            String ttelefon = "";
            String tipadresse = "";
            String tport = "";
            Node child = null;

            // Names that do not occur leave their variables as empty strings; each value is the
            // node value of the child's first child.
            if (node.hasChildNodes()) {
                child = node.getFirstChild();
                do {
                    if (child.getNodeName().equals("TName")) {
                        name = child.getFirstChild().getNodeValue();
                    }
                    if (child.getNodeName().equals("TAdresse")) {
                        tadresse = child.getFirstChild().getNodeValue();
                    }
                    if (child.getNodeName().equals("TTelefon")) {
                        ttelefon = child.getFirstChild().getNodeValue();
                    }
                    if (child.getNodeName().equals("TIPAdresse")) {
                        tipadresse = child.getFirstChild().getNodeValue();
                    }
                    if (child.getNodeName().equals("TPort")) {
                        tport = child.getFirstChild().getNodeValue();
                    }
                    child = child.getNextSibling();
                } while (child != null);
            }

            neuerMangel.setZalvilor(name, tadresse, ttelefon, tipadresse,
                    tport);

            // As with Zalvilor, only the first Lorrilor element is used.
            liste = mangel_doc.getElementsByTagName("Lorrilor");

            if (liste.getLength() == 0) {
                ErrorMsg = "Mangel ... kein Lorrilor gefunden";
                Status = false;
                return;
            }

            node = liste.item(0);

            String hname = "";
            String hipadresse = "";
            String hport = "";

            if (node.hasChildNodes()) {
                child = node.getFirstChild();
                do {
                    if (child.getNodeName().equals("HName")) {
                        hname = child.getFirstChild().getNodeValue();
                    }
                    if (child.getNodeName().equals("HIPAdresse")) {
                        hipadresse = child.getFirstChild().getNodeValue();
                    }
                    if (child.getNodeName().equals("HPort")) {
                        hport = child.getFirstChild().getNodeValue();
                    }
                    child = child.getNextSibling();
                } while (child != null);
            }

            neuerMangel.setLorrilor(hname, hipadresse, hport);

            // Unlike the party elements, Bestell_ID and Ges_Preis must have content, and an empty
            // element rejects the report.
            liste = mangel_doc.getElementsByTagName("Bestell_ID");
            if (liste.getLength() == 0 || !liste.item(0).hasChildNodes()) {
                ErrorMsg = "Mangel ... Keine Bestell_ID angegeben";
                Status = false;
                return;
            }
            node = liste.item(0);
            String str = node.getFirstChild().getNodeValue();
            neuerMangel.setBestellID(str);

            liste = mangel_doc.getElementsByTagName("Ges_Preis");
            if (liste.getLength() == 0 || !liste.item(0).hasChildNodes()) {
                ErrorMsg = "Mangel ... Keine Ges_Preis angegeben";
                Status = false;
                return;
            }
            node = liste.item(0);
            str = node.getFirstChild().getNodeValue();
            // Normalized here so that it has the same form when compared with the stored order
            // price.
            str = parsePrice(str);
            neuerMangel.setGesPreis(str);
        } else {
            // No result or an empty array means the document carried no valid signature; a longer
            // one is treated as a protocol violation.
            Status = false;
            if (verDoc == null || verDoc.length == 0) {
                ErrorMsg = "Mangel nicht signiert.";}
            else{
                ErrorMsg = "Mangel verletzt Protokoll.";
            }
        }
    }

    /**
     * Scans the merchant's order list for the report's order ID, printing each ID it sees. It
     * returns the matching index, or -1 with Status false when the list is empty, no ID matches or
     * the prices differ.
     */
    protected int checkBestellung(Lorrilor lorrilor) {
        int pos = 0;
        int size = 0;
        int status = -1;

        Vector bestellliste = lorrilor.getBestellList();
        if (bestellliste.isEmpty()) {
            Status = false;
            ErrorMsg = "Mangel ... Es liegen keine Bestellungen vor";
            status = -1;
            return status;
        }
        size = bestellliste.size();

        Bestellung.BestellSatz bestellung = null;
        String bid = "";

        String mangelid = neuerMangel.getBestellID();
        // If no ID matches, the report is rejected.
        for (pos = 0; pos < size; pos++) {
            bestellung = (Bestellung.BestellSatz) bestellliste.get(pos);
            bid = bestellung.getBestellID();
            System.out.println("MangelListe: " + bid);
            if (bid.equals(mangelid)) {
                break;
            }
        }
        // pos reaches size only when the loop ended without a break, that is, without a match.
        if (pos == size) {
            Status = false;
            ErrorMsg = "Mangel ... keine Bestellung mit Bestell_ID " + mangelid;
            return status;
        }

        String mangelpreis = neuerMangel.getGesPreis();
        String bestellpreis = bestellung.getGesPreis();
        // Exact string equality, so "12.50" and "12.5" do not match.
        if (bestellpreis.equals(mangelpreis)) {
            status = pos;
        } else {
            Status = false;
            ErrorMsg = "Mangel ... Gesamtpreise von Bestellung und Mangel stimmen nicht ueberein";
            return status;
        }

        mangelBestellung = bestellung;
        return status;
    }

    protected void checkMangel(Lorrilor lorrilor) {
        int pos = 0;

        Vector mangelliste = lorrilor.getMangelList();

        // Only an accepted repeated report raises FehlerZahl, by 1.
        pos = isAlreadyMangel(neuerMangel.getBestellID(), lorrilor);
        if (pos >= 0) {
            MangelEintrag mangel = (MangelEintrag) mangelliste.elementAt(pos);
            // With starting value 1 and +1 per repeat, the counts go 1, 2, 3, 4, so the fifth
            // report for the same order is rejected.
            if (mangel.getFehlerZahl() < 4) {
                System.out.println("Mangel: " + mangel.getBestellID()
                        + "; Fehlerzahl: " + mangel.getFehlerZahl());
                mangel.incFehlerZahl();
            } else {
                Status = false;
                ErrorMsg = "Mangel ... maximum Fehlerzahl von 4 überschritten";
            }
        } else {
            // The first report for an order adds an entry whose count starts at 1 and is accepted.
            lorrilor.addMangelEintrag(new MangelEintrag(neuerMangel.getBestellID()));
        }
    }

    /**
     * A null document from the new Bestellung means failure, and its error text becomes this
     * report's error.
     */
    protected void repeatBestellung(Lorrilor lorrilor) {
        Bestellung ers_bestell = new Bestellung(mangelBestellung, lorrilor,
                context);

        mangel = ers_bestell.getBestellung();
        if (mangel == null) {
            Status = false;
            ErrorMsg = ers_bestell.getError();
        }
    }

    /**
     * Holds the values read from a report as strings, with the price already passed through
     * parsePrice.
     */
    public static class MangelSatz {
        private String BestellID;
        private String TName;
        private String TAdresse;
        private String TTelefon;
        private String TIPAdresse;
        private String TPort;
        private String HName;
        private String HIPAdresse;
        private String HPort;
        private String GesPreis;
        private String Begruendung;

        protected void setBestellID(String bestellid) {
            BestellID = bestellid;
        }

        protected String getBestellID() {
            return BestellID;
        }

        protected void setZalvilor(String tname, String tadresse,
                String ttelefon, String tipadresse, String tport) {
            TName = tname;
            TAdresse = tadresse;
            TTelefon = ttelefon;
            TIPAdresse = tipadresse;
            TPort = tport;
        }

        protected void setTName(String tname) {
            TName = tname;
        }

        protected void setTAdresse(String tadresse) {
            TAdresse = tadresse;
        }

        protected void setTTelefon(String ttelefon) {
            TTelefon = ttelefon;
        }

        protected void setTIPAdresse(String tipadresse) {
            TIPAdresse = tipadresse;
        }

        protected void setTPort(String tport) {
            TPort = tport;
        }

        protected String getTName() {
            return TName;
        }

        protected String getTAdresse() {
            return TAdresse;
        }

        protected String getTTelefon() {
            return TTelefon;
        }

        protected String getTIPAdresse() {
            return TIPAdresse;
        }

        protected String getTPort() {
            return TPort;
        }

        protected void setLorrilor(String hname, String hipadresse, String hport) {
            HName = hname;
            HIPAdresse = hipadresse;
            HPort = hport;
        }

        protected void setHName(String hname) {
            HName = hname;
        }

        protected String getHName() {
            return HName;
        }

        protected void setHIPAdresse(String hipadresse) {
            HIPAdresse = hipadresse;
        }

        protected void setHPort(String hport) {
            HPort = hport;
        }

        protected String getHIPAdresse() {
            return HIPAdresse;
        }

        protected String getHPort() {
            return HPort;
        }

        protected void setGesPreis(String preis) {
            GesPreis = preis;
        }

        protected String getGesPreis() {
            return GesPreis;
        }

        protected void setBegruendung(String begruendung) {
            Begruendung = begruendung;
        }

        protected String getBegruendung() {
            return Begruendung;
        }
    }

    /**
     * Defect counter for one order, kept in Lorrilor's defect list; checkMangel changes the entry
     * in that list in place.
     */
    public static class MangelEintrag {
        private String BestellID;
        private int FehlerZahl;

        public MangelEintrag(String ID) {
            BestellID = ID;
            FehlerZahl = 1;
        }

        public String getBestellID() {
            return BestellID;
        }

        public int getFehlerZahl() {
            return FehlerZahl;
        }

        public void incFehlerZahl() {
            FehlerZahl++;
        }
    }
}
