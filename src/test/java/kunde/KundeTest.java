package kunde;

import static kunde.Programme.CANCEL;
import static kunde.Programme.MELDUNG;
import static kunde.Programme.OK;
import static kunde.Programme.bestellen;
import static kunde.Programme.button;
import static kunde.Programme.click;
import static kunde.Programme.edt;
import static kunde.Programme.ergebnis;
import static kunde.Programme.find;
import static kunde.Programme.inDenKorb;
import static kunde.Programme.item;
import static kunde.Programme.katalog;
import static kunde.Programme.sicherKatalog;
import static kunde.Programme.waitFor;
import static kunde.Programme.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
        edt(kunde::clearActionPerformed);
        assertEquals("Signatur des Katalogs nicht korrekt", katalog(kunde, ZERTIFIKAT, CANCEL));
        assertFalse(kunde.catalog.isInitialized());

        assertEquals("Katalog verfügbar", katalog(kunde, ZERTIFIKAT, OK));
        assertEquals(5, kunde.catalog.getModel().getSize());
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
        edt(kunde::undoActionPerformed);
        inDenKorb(kunde, 0, 2);
        inDenKorb(kunde, 4, 1);
        inDenKorb(kunde, 0, 1);
        assertEquals("Gesamt : 62,00 DM", kunde.totalLabel.getText());
        assertEquals("3 x Faust. Der Tragödie erster Teil", kunde.selection.getModel().getElementAt(0));

        edt(() -> {
            kunde.selection.setSelectedIndex(0);
            kunde.selection.itemSelected();
            kunde.numberField.setText("2");
            kunde.removeButton.doClick();
        });
        assertEquals("1 x Faust. Der Tragödie erster Teil", kunde.selection.getModel().getElementAt(0));
        assertEquals("Gesamt : 37,00 DM", kunde.totalLabel.getText());

        edt(() -> {
            kunde.selection.itemSelected(); // zweiter Klick auf denselben Eintrag entfernt ihn
        });
        assertEquals(1, kunde.selection.getItemCount());
        assertEquals("1 x Buddenbrooks", kunde.selection.getModel().getElementAt(0));
        assertEquals("Gesamt : 24,50 DM", kunde.totalLabel.getText());
    }

    @Test
    void bestellungMitRichtigemUndFalschemGeld() throws Exception {
        sicherKatalog(kunde, ZERTIFIKAT);
        edt(kunde::undoActionPerformed);
        inDenKorb(kunde, 1, 2);
        inDenKorb(kunde, 3, 1);

        assertEquals("Kunde: Gesamtpreis != Geld ", bestellen(kunde, "38,00", kunde.orderButton, ZERTIFIKAT));
        assertEquals(2, kunde.selection.getItemCount());

        assertEquals("Lieferung eingetroffen",
                bestellen(kunde, "38,50", item(kunde, "Kunde", "Bestellen"), ZERTIFIKAT));
        waitFor("Warenkorb geleert", () -> kunde.totalLabel.getText().equals("Gesamt : 0,00 DM"));
        assertEquals(0, kunde.selection.getItemCount());

        int rows = kunde.logModel.getRowCount();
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
        PrivateData kundendaten = kunde.customerData;
        PrivateData haendler = kunde.traderData;
        PrivateData treuhaender = kunde.trusteeData;
        try {
            // Felder: Name/Adresse, Port, Passwort/Rolle
            datenDialog("Kunde", "Kundendaten", "Kunde", new String[] {"k2", "3001", "geheim"}, "");
            assertEquals(3001, kunde.customerData.getPortNumber());
            assertEquals("geheim", kunde.customerData.getPseudonym());
            assertEquals("k2", kunde.customerData.getPassword());
            datenDialog("Kunde", "Kundendaten", "Kunde", new String[] {"", "3002", "x"}, "Name darf nicht leer bleiben.");
            assertEquals(3001, kunde.customerData.getPortNumber());

            datenDialog("H\u00e4ndler", "H\u00e4ndlerdaten", "Händler", new String[] {"127.0.0.1", "4999", "Rolle"}, "");
            assertEquals(4999, kunde.traderData.getPortNumber());
            datenDialog("H\u00e4ndler", "H\u00e4ndlerdaten", "Händler", new String[] {"h", "", "Rolle"}, "Port darf nicht leer bleiben.");

            datenDialog("Treuh\u00e4nder", "Treuh\u00e4nderdaten", "Treuhänder", new String[] {"127.0.0.2", "4998", "T"}, "");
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
    private void datenDialog(String menu, String menuItem, String title, String[] felder, String meldung)
            throws Exception {
        click(item(kunde, menu, menuItem));
        Window dialog = window(title, "Ok");
        List<JTextField> fields = find(dialog, JTextField.class);
        assertEquals(3, fields.size());
        edt(() -> {
            for (int i = 0; i < 3; i++) {
                fields.get(i).setText(felder[i]);
            }
            button(dialog, "Ok").doClick();
        });
        if (meldung.isEmpty()) {
            assertFalse(dialog.isShowing());
        } else {
            assertTrue(find(dialog, JLabel.class).stream().anyMatch(l -> l.getText().equals(meldung)));
            edt(() -> button(dialog, "Cancel").doClick());
        }
    }

    @Test
    void hilfeZeigtBeideDialoge() throws Exception {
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
