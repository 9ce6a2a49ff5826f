/*
 * Tests the trustee Zalvilor while the programs run: they start once for the whole class, and each
 * test sends requests to the trustee's port and reads the first signed document of the reply. The
 * tests cover a connection and the ready status on screen, the refusal of unsigned orders, of
 * requests that are not orders and of wrong totals, four large requests at once, and a merchant
 * subclass that spoils its first delivery. Because the programs are shared, the last test starts
 * its own merchants on separate ports.
 */
package zalvilor;

import static kunde.Programme.TREUHAENDER;
import static kunde.Programme.find;
import static kunde.Programme.open;
import static kunde.Programme.parse;
import static kunde.Programme.send;
import static kunde.Programme.settings;
import static kunde.Programme.signed;
import static kunde.Programme.text;
import static kunde.Programme.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import idman.mngt.Context;
import kunde.Programme;
import lorrilor.Lorrilor;

import java.awt.Frame;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** The trustee, started as its README command does, answering orders on its port. */
class ZalvilorTest {

    /**
     * Runs once for the class, so every test talks to the same running trustee and merchant.
     */
    @BeforeAll
    static void starten() throws Exception {
        Programme.start();
    }

    /** An order as the customer builds it: 12,50 + 2 x 14,25 = 41,00 DM. */
    static String bestellung(int haendler, String gesPreis, String geld) {
        // HPort is the port of the merchant the trustee should use; the last test points it at its
        // own merchant. Ges_Preis and Geld are set separately.
        return "<Bestellung><Kunde><KName>Kunde</KName><KIPAdresse>localhost</KIPAdresse><KPort>3000</KPort></Kunde>"
                + "<Lorrilor><HName>Kunde</HName><HIPAdresse>127.0.0.1</HIPAdresse><HPort>" + haendler
                + "</HPort></Lorrilor><Zalvilor><TName>Kunde</TName><TAdresse>Adresse</TAdresse>"
                + "<TTelefon>0815/77777</TTelefon><TIPAdresse>127.0.0.1</TIPAdresse><TPort>4012</TPort></Zalvilor>"
                + "<Katalog_Nr>2002-1</Katalog_Nr><Gesamtbestellung>"
                + "<Eintrag><ID>1</ID><Preis>12,50 DM</Preis></Eintrag><Eintrag><ID>3</ID><Preis>14,25 DM</Preis></Eintrag>"
                + "<Eintrag><ID>3</ID><Preis>14,25 DM</Preis></Eintrag></Gesamtbestellung>"
                + "<Ges_Preis>" + gesPreis + "</Ges_Preis><Geld>" + geld + "</Geld></Bestellung>";
    }

    /**
     * Expects every reply to be signed; an empty result from open would fail here with an index
     * error.
     */
    static Document antwort(Document anfrage) {
        return open(send(TREUHAENDER, anfrage))[0];
    }

    @Test
    void nimmtVerbindungenAnUndIstBereit() throws Exception {
        // A bare connection that is opened and closed at once, before the status check.
        new Socket("localhost", TREUHAENDER).close();
        // Polls until a showing frame has this label; LocalManagementGUI shows "Status: " followed
        // by the manager's status.
        waitFor("Treuhänder bereit.", () -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing()
                && find(f, JLabel.class).stream().anyMatch(l -> l.getText().equals("Status: Treuhänder bereit."))));
    }

    @Test
    void verweigertFalscheBestellungenMitMangelkunde() throws Exception {
        Document ungueltig = antwort(parse(bestellung(Programme.HAENDLER, "DM 41,00", "DM 41,00")));
        assertEquals("Kunde: Ungueltige Signatur", text(ungueltig, "Status"));

        Document keine = antwort(signed("<Kataloganforderung><Kunde><KName>Kunde</KName></Kunde></Kataloganforderung>"));
        assertEquals("Kunde: keine Bestellung", text(keine, "Status"));

        // The entries add up to 12,50 + 14,25 + 14,25 = 41,00, so a total of DM 40,00 is refused
        // with Mangelkunde.
        Document summe = antwort(signed(bestellung(Programme.HAENDLER, "DM 40,00", "DM 40,00")));
        assertEquals("Mangelkunde", summe.getDocumentElement().getNodeName());
        assertEquals("Kunde: Gesamtpreis != sum(Einzelpreise)", text(summe, "Status"));
    }

    /** Vier Kunden zugleich, mit großen unsignierten Bestellungen, damit sich das Parsen überschneidet. */
    @Test
    void beantwortetGleichzeitigeAnfragenJede() throws Exception {
        // 20000 empty entries make each document big enough that the trustee's parsing overlaps
        // between the threads.
        String gross = "<Bestellung>" + "<Eintrag/>".repeat(20000) + "</Bestellung>";
        // Four threads add to this list at the same time.
        List<String> status = new CopyOnWriteArrayList<>();
        // Parsed ahead on the test thread, so only the trustee's work overlaps.
        Document[] anfragen = {parse(gross), parse(gross), parse(gross), parse(gross)};
        Programme.output(() -> {
            Thread[] kunden = new Thread[4];
            for (int i = 0; i < kunden.length; i++) {
                Document anfrage = anfragen[i];
                kunden[i] = new Thread(() -> status.add(text(antwort(anfrage), "Status")));
                kunden[i].start();
            }
            for (Thread kunde : kunden) {
                try {
                    // All threads are joined before the check, so each status is already in the
                    // list.
                    kunde.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Four equal statuses show that each client got its own answer; a lost reply would leave
        // fewer entries.
        assertEquals(Collections.nCopies(4, "Kunde: Ungueltige Signatur"), status);
    }

    @Test
    void meldetKurzeUndFehlerhafteLieferungDemHaendler() throws Exception {
        // Raised after each round because the first merchant keeps listening on its port.
        int port = 14113;
        for (String fehler : new String[] {"Ware", "Book"}) {
            List<String> anfragen = new CopyOnWriteArrayList<>();
            Lorrilor haendler = new Lorrilor(settings("Bob"), "Bob", "" + port) {
                /** Verdirbt die erste Lieferung: eine Ware fehlt, oder ein Buch ist ein anderes. */
                public Document handleRequest(Document d, Context context) {
                    // The real answer comes first, so the merchant still records the order before
                    // the delivery is spoiled.
                    Document antwort = super.handleRequest(d, context);
                    anfragen.add(open(d)[0].getDocumentElement().getNodeName());
                    // Only the first reply, the delivery, is changed; later replies pass through
                    // unchanged.
                    if (anfragen.size() > 1) {
                        return antwort;
                    }
                    Document lieferung = open(antwort)[0];
                    Node teil = lieferung.getElementsByTagName(fehler).item(0);
                    if (fehler.equals("Ware")) {
                        teil.getParentNode().removeChild(teil);
                    } else {
                        teil.setTextContent("Ein anderes Buch");
                    }
                    // Signed again so the changed delivery still verifies, and the trustee has to
                    // find the fault from its content.
                    return Programme.TESTER.signDocument(lieferung, context);
                }
            };
            haendler.start();

            // Sends the current port and then moves to the next one for the following round.
            Document lieferung = antwort(signed(bestellung(port++, "DM 41,00", "DM 41,00")));
            assertEquals("Lieferungtk", lieferung.getDocumentElement().getNodeName());
            // The customer receives the replacement with all three wares, not the spoiled first
            // delivery.
            assertEquals(3, lieferung.getElementsByTagName("Ware").getLength());
            // Exactly one defect report comes before the payment for each spoiled delivery.
            assertEquals(Arrays.asList("Bestellungth", "Mangelhaendler", "Bezahlung"), anfragen);
        }
    }
}
