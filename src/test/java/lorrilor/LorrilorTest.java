/*
 * Tests the merchant Lorrilor: one test starts all programs with Programme.start and asks the
 * merchant's port for its catalog, and the others pass signed or unsigned XML straight to
 * handleRequest, or to the Bestellung and Mangel constructors, with the context the merchant made.
 * Each test gets a fresh merchant with an empty order list, so the payment and defect tests first
 * place order 7 themselves. Replies are unwrapped with open to reach the first signed document
 * inside.
 */
package lorrilor;

import static kunde.Programme.open;
import static kunde.Programme.output;
import static kunde.Programme.parse;
import static kunde.Programme.send;
import static kunde.Programme.settings;
import static kunde.Programme.signed;
import static kunde.Programme.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import idman.mngt.Context;
import kunde.Programme;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import zalvilor.Zalvilor;

/** The merchant: its start and catalog through its port, the trustee's requests through handleRequest. */
class LorrilorTest {

    /**
     * The trustee and merchant block that every request here carries; it names the merchant
     * "Kunde", yet the replies are expected to carry "Bob", the name given to the constructor.
     */
    static final String TREUHAENDER = "<Zalvilor><TName>Treuh\u00e4nder</TName><TAdresse>Dresden</TAdresse>"
            + "<TTelefon>0815</TTelefon><TIPAdresse>127.0.0.1</TIPAdresse><TPort>4012</TPort></Zalvilor>"
            + "<Lorrilor><HName>Kunde</HName><HIPAdresse>127.0.0.1</HIPAdresse><HPort>4013</HPort></Lorrilor>";

    /**
     * Replaced before every test, so orders and defect counts never carry over from one test to
     * the next.
     */
    Lorrilor lorrilor;

    Context context;

    @BeforeEach
    void haendler() throws Exception {
        // ZalvilorTest passes a port string as the third argument; this instance is never started
        // and is reached only through handleRequest.
        lorrilor = new Lorrilor(settings("Bob"), "Bob", "0");
        // Cast because handleRequest and the Bestellung and Mangel constructors take an idman
        // Context.
        context = (Context) lorrilor.createContext();
    }

    /**
     * Each id becomes one entry at 1,00 DM, and repeats stay separate: ids 1, 3, 3 give three
     * entries. Ges_Preis stays DM 41,00 whatever the entries are, and the payment test checks
     * against that figure.
     */
    static String bestellungth(String katalogNr, String id, String... ids) {
        StringBuilder eintraege = new StringBuilder();
        for (String i : ids) {
            eintraege.append("<Eintrag><ID>" + i + "</ID><Preis>1,00 DM</Preis></Eintrag>");
        }
        return "<Bestellungth>" + TREUHAENDER + "<Katalog_Nr>" + katalogNr + "</Katalog_Nr><Bestell_ID>" + id
                + "</Bestell_ID><Gesamtbestellung>" + eintraege + "</Gesamtbestellung>"
                + "<Ges_Preis>DM 41,00</Ges_Preis></Bestellungth>";
    }

    /**
     * The same price fills both Ges_Preis and Geld, so a report either matches the order's total
     * or misses it in both fields.
     */
    static String bericht(String root, String id, String preis) {
        return "<" + root + ">" + TREUHAENDER + "<Bestell_ID>" + id + "</Bestell_ID><Ges_Preis>" + preis
                + "</Ges_Preis><Geld>" + preis + "</Geld></" + root + ">";
    }

    /**
     * Signed by the test's signer; the result is the merchant's reply, or null where it gives
     * none.
     */
    Document anfrage(String xml) throws Exception {
        return lorrilor.handleRequest(signed(xml), context);
    }

    @Test
    void beantwortetKataloganforderungAufSeinemPort() throws Exception {
        Programme.start();
        // Sent to the port of the merchant that Programme.start launched, not to the instance
        // built in haendler.
        Document antwort = send(Programme.HAENDLER, signed("<Kataloganforderung><Kunde><KName>Kunde</KName>"
                + "</Kunde><Lorrilor><HName>Kunde</HName></Lorrilor></Kataloganforderung>"));
        Document katalog = open(antwort)[0];
        // Expects catalog 2002-1 with five books, and the merchant's own name and port in the
        // reply.
        assertEquals("2002-1", text(katalog, "Katalog_Nr"));
        assertEquals(5, katalog.getElementsByTagName("Book").getLength());
        assertEquals("Bob", text(katalog, "HName"));
        assertEquals("" + Programme.HAENDLER, text(katalog, "HPort"));
    }

    @Test
    void liefertBestellungMitHashesDieDerTreuhaenderAnnimmt() throws Exception {
        Document lieferung = open(anfrage(bestellungth("2002-1", "7", "1", "3", "3")))[0];
        assertEquals("Lieferunght", lieferung.getDocumentElement().getNodeName());
        assertEquals("7", text(lieferung, "Bestell_ID"));
        assertEquals("Bob", text(lieferung, "HName"));
        NodeList books = lieferung.getElementsByTagName("Book");
        NodeList hashes = lieferung.getElementsByTagName("BSignatur_H");
        assertEquals(3, lieferung.getElementsByTagName("Ware").getLength());
        // The third book equals the title of id 3, so the repeated id yields the same book twice.
        assertEquals("Faust. Der Tragödie erster Teil", books.item(0).getTextContent());
        assertEquals("Effi Briest", books.item(2).getTextContent());
        // A trustee is built only for its hash; every BSignatur_H must equal the trustee's hash of
        // its book, so both sides must hash the same text in the same way.
        Zalvilor treuhaender = new Zalvilor(settings("Charlie"), "Treuhänder", "0");
        for (int i = 0; i < 3; i++) {
            assertEquals(treuhaender.hash(books.item(i).getTextContent()), hashes.item(i).getTextContent());
        }
        // One accepted order is recorded once, however many entries it has.
        assertEquals(1, lorrilor.getBestellList().size());
    }

    @Test
    void bezahlungWirdGeprueftUndNichtBeantwortet() throws Exception {
        anfrage(bestellungth("2002-1", "7", "1"));
        // One-element holder, because the lambda cannot assign a local variable.
        Document[] antwort = new Document[1];
        // The payment result shows up only in the printed output that output returns.
        String richtig = output(() -> antwort[0] = handle(bericht("Bezahlung", "7", "DM 41,00")));
        assertNull(antwort[0]);
        assertTrue(richtig.contains("Bezahlung fuer Bestellung 7 erhalten"), richtig);
        String falsch = output(() -> handle(bericht("Bezahlung", "7", "DM 40,00")));
        assertTrue(falsch.contains("Bezahlung fuer Bestellung 7 stimmt nicht"), falsch);
    }

    /**
     * Wraps the checked exception so the call can run inside the lambda passed to output.
     */
    Document handle(String xml) {
        try {
            return anfrage(xml);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void mangelberichtBringtErsatzlieferungBisZumViertenBericht() throws Exception {
        anfrage(bestellungth("2002-1", "7", "2", "4"));

        // The first matching defect report for order 7 brings a replacement holding both wares;
        // the second book is the title of id 4.
        Document ersatz = open(anfrage(bericht("Mangelhaendler", "7", "DM 41,00")))[0];
        assertEquals("Lieferunght", ersatz.getDocumentElement().getNodeName());
        assertEquals("7", text(ersatz, "Bestell_ID"));
        assertEquals(2, ersatz.getElementsByTagName("Ware").getLength());
        assertEquals("Der Process", ersatz.getElementsByTagName("Book").item(1).getTextContent());

        // These three refused reports are not counted, since reports 2 to 4 below are still
        // answered.
        assertNull(anfrage(bericht("Mangelhaendler", "7", "DM 1,00")), "unbekannter Preis");
        assertNull(anfrage(bericht("Mangelhaendler", "8", "DM 41,00")), "unbekannte Bestellung");
        assertNull(lorrilor.handleRequest(parse(bericht("Mangelhaendler", "7", "DM 41,00")), context), "unsigniert");
        for (int bericht = 2; bericht <= 4; bericht++) {
            assertEquals(1, open(anfrage(bericht("Mangelhaendler", "7", "DM 41,00"))).length);
        }
        // The fifth matching report gets no reply, so an order gets at most four replacement
        // deliveries.
        assertNull(anfrage(bericht("Mangelhaendler", "7", "DM 41,00")), "f\u00fcnfter Bericht");
    }

    @Test
    void bestellungVerweigertUnbekanntesUndUnsigniertes() throws Exception {
        Bestellung unsigniert = new Bestellung(parse(bestellungth("2002-1", "1", "1")), lorrilor, context);
        assertNull(unsigniert.getBestellung());
        assertEquals("Bestellung nicht signiert.", unsigniert.getError());

        Bestellung katalog = new Bestellung(signed(bestellungth("1999", "1", "1")), lorrilor, context);
        assertNull(katalog.getBestellung());
        assertEquals("Bestellung ... unbekannte Katalog_Nr", katalog.getError());

        // One unknown id refuses the whole order, even though id 1 is valid.
        Bestellung id = new Bestellung(signed(bestellungth("2002-1", "1", "1", "9")), lorrilor, context);
        assertNull(id.getBestellung());
        assertEquals("Bestellung ... unbekannte ID 9", id.getError());
        // None of the three refused orders reached the merchant's order list.
        assertEquals(0, lorrilor.getBestellList().size());
    }

    @Test
    void mangelVerweigertUnvollstaendigeBerichte() throws Exception {
        Mangel ohneBestellungen = new Mangel(signed(bericht("Mangelhaendler", "7", "DM 41,00")), lorrilor, context);
        assertEquals("Mangel ... Es liegen keine Bestellungen vor", ohneBestellungen.getError());

        Mangel unsigniert = new Mangel(parse(bericht("Mangelhaendler", "7", "DM 41,00")), lorrilor, context);
        assertEquals("Mangel nicht signiert.", unsigniert.getError());

        Mangel ohneId = new Mangel(signed(bericht("Mangelhaendler", "7", "DM 41,00")
                .replace("<Bestell_ID>7</Bestell_ID>", "")), lorrilor, context);
        // This merchant has no orders either, yet the missing id is reported, so the field checks
        // come before the check for orders.
        assertEquals("Mangel ... Keine Bestell_ID angegeben", ohneId.getError());
        assertTrue(!ohneBestellungen.getStatus() && !unsigniert.getStatus() && !ohneId.getStatus());

        // An empty Bestell_ID counts the same as a missing one.
        Mangel leereId = new Mangel(signed(bericht("Mangelhaendler", "", "DM 41,00")), lorrilor, context);
        assertEquals("Mangel ... Keine Bestell_ID angegeben", leereId.getError());
        Mangel leererPreis = new Mangel(signed(bericht("Mangelhaendler", "7", "")), lorrilor, context);
        assertEquals("Mangel ... Keine Ges_Preis angegeben", leererPreis.getError());
    }
}
