/*
 * Works the local customer window end to end against the merchant and trustee that Programme
 * starts. It covers fetching the catalog with the certificate accepted or refused, the basket and
 * its totals, orders with right and wrong money, and the menus, data dialogs and help. All tests
 * share one customer frame, so each test first brings it into the state it needs and restores any
 * PrivateData it replaces.
 */
package kunde;

import static kunde.Programme.CANCEL;
import static kunde.Programme.MELDUNG;
import static kunde.Programme.OK;
import static kunde.Programme.answer;
import static kunde.Programme.bestellen;
import static kunde.Programme.button;
import static kunde.Programme.click;
import static kunde.Programme.edt;
import static kunde.Programme.ergebnis;
import static kunde.Programme.find;
import static kunde.Programme.inDenKorb;
import static kunde.Programme.item;
import static kunde.Programme.katalog;
import static kunde.Programme.open;
import static kunde.Programme.parse;
import static kunde.Programme.sicherKatalog;
import static kunde.Programme.waitFor;
import static kunde.Programme.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import idman.mngt.Context;
import lorrilor.Lorrilor;

import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** The customer in local mode, started as its README command does, with merchant and trustee. */
class KundeTest {

    static final String ZERTIFIKAT = "Pseudonym/Zertifikat erhalten";

    static MainFrame kunde;

    @BeforeAll
    static void starten() throws Exception {
        kunde = Programme.kunde(MainFrame.class);
    }

    @Test
    void startetMitIdentitaetsfenster() throws Exception {
        assertTrue(kunde.isShowing());
        waitFor("Log", () -> java.util.stream.IntStream.range(0, kunde.logModel.getRowCount())
                .anyMatch(i -> "Initialisierung abgeschlossen".equals(kunde.logModel.getValueAt(i, 1))));
        Window lokal = window("Kunde - Lokal", null);
        waitFor("Status", () -> find(lokal, JLabel.class).stream()
                .anyMatch(l -> l.getText().equals("Status: Kunde bereit.")));
    }

    @Test
    void katalogNurMitAngenommenemZertifikat() throws Exception {
        // Clearing first makes the refused fetch start from an empty catalog, whatever earlier
        // tests loaded.
        edt(kunde::clearActionPerformed);
        // Cancelling the certificate question makes the customer reject the catalog's signature
        // and keep no catalog.
        assertEquals("Signatur des Katalogs nicht korrekt", katalog(kunde, ZERTIFIKAT, CANCEL));
        assertFalse(kunde.catalog.isInitialized());

        assertEquals("Katalog verfügbar", katalog(kunde, ZERTIFIKAT, OK));
        assertEquals(5, kunde.catalog.getModel().getSize());
        // Catalog entries read title <> author <> price; index 4 is the last of the five.
        assertEquals("Buddenbrooks <> Thomas Mann <> 24,50 DM", kunde.catalog.getModel().getElementAt(4));
        edt(() -> {
            kunde.catalog.setSelectedIndex(2);
            kunde.catalog.itemSelected();
        });
        assertEquals("ID: 3\nTitel: Effi Briest\nAutor: Theodor Fontane\nPreis: 14,25 DM",
                kunde.description.getText());
    }

    @Test
    void warenkorbFolgtDenEintraegen() throws Exception {
        sicherKatalog(kunde, ZERTIFIKAT);
        // Undo empties the basket first, so the totals below count only these additions.
        edt(kunde::undoActionPerformed);
        inDenKorb(kunde, 0, 2);
        inDenKorb(kunde, 4, 1);
        // A second addition of entry 0 merges into its line: 2 + 1 = 3 copies at 12,50 DM plus one
        // Buddenbrooks at 24,50 DM gives 3 x 12,50 + 24,50 = 62,00 DM.
        inDenKorb(kunde, 0, 1);
        assertEquals("Gesamt : 62,00 DM", kunde.totalLabel.getText());
        assertEquals("3 x Faust. Der Tragödie erster Teil", kunde.selection.getModel().getElementAt(0));

        edt(() -> {
            kunde.selection.setSelectedIndex(0);
            kunde.selection.itemSelected();
            kunde.numberField.setText("2");
            // Removing 2 of the 3 copies leaves 1 x Faust, so the total falls by 25,00 DM to 37,00
            // DM.
            kunde.removeButton.doClick();
        });
        assertEquals("1 x Faust. Der Tragödie erster Teil", kunde.selection.getModel().getElementAt(0));
        assertEquals("Gesamt : 37,00 DM", kunde.totalLabel.getText());

        // Index 0 is still selected from the step above, so this click counts as the second one on
        // that entry, and only Buddenbrooks remains.
        edt(() -> {
            kunde.selection.itemSelected(); // zweiter Klick auf denselben Eintrag entfernt ihn
        });
        assertEquals(1, kunde.selection.getItemCount());
        assertEquals("1 x Buddenbrooks", kunde.selection.getModel().getElementAt(0));
        assertEquals("Gesamt : 24,50 DM", kunde.totalLabel.getText());

        // 9,15 liegt als float knapp unter 915 Pfennig
        Node buch = parse("<Book><ID>9</ID><Titel>T</Titel><Preis>9,15 DM</Preis></Book>").getDocumentElement();
        // The new line's 9,15 DM on top of 24,50 DM must show as 33,65 DM.
        edt(() -> kunde.selection.add(9, buch, "", 1));
        assertEquals("Gesamt : 33,65 DM", kunde.totalLabel.getText());
        // After the new line at index 1 is selected and removed, the total must come back to
        // exactly 24,50 DM, not a Pfennig less.
        edt(() -> {
            kunde.selection.setSelectedIndex(1);
            kunde.selection.itemSelected();
            kunde.removeButton.doClick();
        });
        assertEquals("Gesamt : 24,50 DM", kunde.totalLabel.getText());
    }

    @Test
    void katalogLaedtNachFehlerhaftemKatalogWieder() throws Exception {
        // A one-element array lets the anonymous merchant change the flag from inside its method.
        boolean[] kaputt = {true};
        // This second merchant on its own port 14115 leaves the shared merchant on
        // Programme.HAENDLER untouched.
        Lorrilor haendler = new Lorrilor(Programme.settings("Bob"), "Bob", "14115") {
            /** Die erste Antwort hat einen leeren Titel. */
            public Document handleRequest(Document d, Context context) {
                // The merchant's signed answer is opened, changed and signed again by TESTER, so
                // the customer receives a catalog signed by the test identity.
                Document katalog = open(super.handleRequest(d, context))[0];
                if (kaputt[0]) {
                    kaputt[0] = false;
                    // Only the first catalog gets an empty first Titel; every later request gets
                    // the catalog unchanged.
                    katalog.getElementsByTagName("Titel").item(0).setTextContent("");
                }
                return Programme.TESTER.signDocument(katalog, context);
            }
        };
        haendler.start();
        PrivateData haendlerDaten = kunde.traderData;
        try {
            edt(kunde::clearActionPerformed);
            // The customer is pointed at the second merchant until the finally block restores the
            // shared one.
            kunde.traderData = new PrivateData(14115, "Kunde", "localhost");
            click(item(kunde, "H\u00e4ndler", "Katalog anfordern"));
            answer(ZERTIFIKAT, OK);
            // The outcome of the spoiled first catalog is not checked; the test only waits until
            // its fetching thread has ended.
            waitFor("Katalog-Thread beendet", () -> kunde.catalogThread == null);
            edt(kunde::clearActionPerformed);
            assertEquals("Katalog verfügbar", katalog(kunde, ZERTIFIKAT, OK));
        } finally {
            kunde.traderData = haendlerDaten;
        }
    }

    @Test
    void bestellungMitRichtigemUndFalschemGeld() throws Exception {
        sicherKatalog(kunde, ZERTIFIKAT);
        edt(kunde::undoActionPerformed);
        inDenKorb(kunde, 1, 2);
        // The correct total of these three books is 38,50 DM.
        inDenKorb(kunde, 3, 1);

        // 38,00 DM is 0,50 DM short, so the order ends with this message and both basket lines
        // stay.
        assertEquals("Kunde: Gesamtpreis != Geld ", bestellen(kunde, "38,00", kunde.orderButton, ZERTIFIKAT));
        assertEquals(2, kunde.selection.getItemCount());

        // The same order through the Kunde menu's Bestellen item with the exact 38,50 DM is
        // delivered, and the basket is emptied afterwards.
        assertEquals("Lieferung eingetroffen",
                bestellen(kunde, "38,50", item(kunde, "Kunde", "Bestellen"), ZERTIFIKAT));
        waitFor("Warenkorb geleert", () -> kunde.totalLabel.getText().equals("Gesamt : 0,00 DM"));
        assertEquals(0, kunde.selection.getItemCount());

        int rows = kunde.logModel.getRowCount();
        // With an empty basket the order stops before any dialog, so no certificate question needs
        // an answer; rows marks where to look for the result.
        edt(kunde::orderActionPerformed);
        assertEquals("Bestellung waere leer", ergebnis(kunde, rows));
    }

    @Test
    void kundeMenueLoeschtUndSetztZurueck() throws Exception {
        sicherKatalog(kunde, ZERTIFIKAT);
        inDenKorb(kunde, 0, 1);
        edt(() -> item(kunde, "Kunde", "Bestellung zurücksetzen").doClick());
        assertEquals(0, kunde.selection.getItemCount());
        assertEquals("Gesamt : 0,00 DM", kunde.totalLabel.getText());
        assertTrue(kunde.catalog.isInitialized());

        edt(() -> item(kunde, "Kunde", "Katalog löschen").doClick());
        assertFalse(kunde.catalog.isInitialized());
        assertEquals(0, kunde.catalog.getModel().getSize());
    }

    @Test
    void datenDialogeAendernIhreDatenUndVerweigernLeereFelder() throws Exception {
        // The dialogs replace the customer's PrivateData objects, so the originals are kept for
        // the finally block to restore the ports that later tests rely on.
        PrivateData kundendaten = kunde.customerData;
        PrivateData haendler = kunde.traderData;
        PrivateData treuhaender = kunde.trusteeData;
        try {
            // Felder: Passwort/Adresse, Port, Name/Rolle
            List<JTextField> felder = datenDialog("Kunde", "Kundendaten", "Kunde", new String[] {"k2", "3001", "geheim"}, "");
            assertEquals("Name", ((TitledBorder) ((JComponent) felder.get(2).getParent()).getBorder()).getTitle());
            assertEquals(3001, kunde.customerData.getPortNumber());
            assertEquals("geheim", kunde.customerData.getPseudonym());
            // In the customer dialog the first field becomes the password, the second the port and
            // the third the pseudonym.
            assertEquals("k2", kunde.customerData.getPassword());
            // An empty password keeps the dialog open with its message, and the earlier port 3001
            // stays.
            datenDialog("Kunde", "Kundendaten", "Kunde", new String[] {"", "3002", "x"}, "Passwort darf nicht leer bleiben.");
            assertEquals(3001, kunde.customerData.getPortNumber());

            datenDialog("H\u00e4ndler", "H\u00e4ndlerdaten", "Händler", new String[] {"127.0.0.1", "4999", "Rolle"}, "");
            assertEquals(4999, kunde.traderData.getPortNumber());
            datenDialog("H\u00e4ndler", "H\u00e4ndlerdaten", "Händler", new String[] {"h", "", "Rolle"}, "Port darf nicht leer bleiben.");

            datenDialog("Treuh\u00e4nder", "Treuh\u00e4nderdaten", "Treuhänder", new String[] {"127.0.0.2", "4998", "T"}, "");
            // For the trustee, the address typed into the first field is read back through
            // getPassword.
            assertEquals("127.0.0.2", kunde.trusteeData.getPassword());
            datenDialog("Treuh\u00e4nder", "Treuh\u00e4nderdaten", "Treuhänder", new String[] {"t", "4998", ""}, "Rolle darf nicht leer bleiben.");
            assertEquals("T", kunde.trusteeData.getPseudonym());
        } finally {
            kunde.customerData = kundendaten;
            kunde.traderData = haendler;
            kunde.trusteeData = treuhaender;
        }
    }

    /** Opens the menu's data dialog, fills its three fields and presses Ok. */
    private List<JTextField> datenDialog(String menu, String menuItem, String title, String[] felder, String meldung)
            throws Exception {
        click(item(kunde, menu, menuItem));
        Window dialog = window(title, "Ok");
        List<JTextField> fields = find(dialog, JTextField.class);
        // Each data dialog must have exactly three text fields, which are filled in order from
        // felder.
        assertEquals(3, fields.size());
        edt(() -> {
            for (int i = 0; i < 3; i++) {
                fields.get(i).setText(felder[i]);
            }
            button(dialog, "Ok").doClick();
        });
        // An empty meldung means the input must be accepted and the dialog closed; otherwise the
        // message label must show, and Cancel closes the dialog.
        if (meldung.isEmpty()) {
            assertFalse(dialog.isShowing());
        } else {
            assertTrue(find(dialog, JLabel.class).stream().anyMatch(l -> l.getText().equals(meldung)));
            edt(() -> button(dialog, "Cancel").doClick());
        }
        return fields;
    }

    @Test
    void hilfeZeigtBeideDialoge() throws Exception {
        // Both help entries open message dialogs titled MELDUNG with an OK button, which the test
        // clicks to close each one.
        click(item(kunde, "Hilfe", "Verwendete Aktionen"));
        Window info = window(MELDUNG, OK);
        assertTrue(find(info, JLabel.class).stream()
                .anyMatch(l -> l.getText().equals("+ Kataloganforderung in Rolle: Kunde")));
        edt(() -> button(info, OK).doClick());

        click(item(kunde, "Hilfe", "Über"));
        Window ueber = window(MELDUNG, OK);
        assertTrue(find(ueber, JLabel.class).stream().anyMatch(l -> l.getText().equals("Showcase, Kunde")));
        edt(() -> button(ueber, OK).doClick());
    }
}
