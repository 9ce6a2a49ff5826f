/*
 * Runs the customer against a remote identity manager. It starts RemoteManagementImpl, then the
 * customer's RMI window, and fetches a catalog and places an order through it; here the
 * certificate question carries the ZERTIFIKAT title.
 */
package kunde;

import static kunde.Programme.OK;
import static kunde.Programme.bestellen;
import static kunde.Programme.inDenKorb;
import static kunde.Programme.katalog;
import static kunde.Programme.sicherKatalog;
import static kunde.Programme.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import idman.rmi.impl.RemoteManagementImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The customer in RMI mode, through a remote identity manager started here. */
class KundeRMITest {

    static final String ZERTIFIKAT = "Zertifikat akzeptieren?";

    static MainFrame kunde;

    @BeforeAll
    static void starten() throws Exception {
        RemoteManagementImpl.main(new String[0]);
        kunde = Programme.kunde(MainFrameRMI.class, "-rmi");
        assertEquals("Kunde - RMI", kunde.getTitle());
    }

    @Test
    void katalogUeberDenEntferntenManager() throws Exception {
        assertEquals("Katalog verfügbar", katalog(kunde, ZERTIFIKAT, OK));
        assertEquals(5, kunde.catalog.getModel().getSize());
    }

    @Test
    void bestellungUeberDenEntferntenManager() throws Exception {
        // sicherKatalog fetches the catalog only when it is missing, so this test passes in either
        // order.
        sicherKatalog(kunde, ZERTIFIKAT);
        inDenKorb(kunde, 0, 1);
        inDenKorb(kunde, 2, 2);
        // Entry 0 costs 12,50 DM and entry 2 costs 14,25 DM, so 1 x 12,50 + 2 x 14,25 = 41,00 DM,
        // which is exactly the money given.
        assertEquals("Lieferung eingetroffen", bestellen(kunde, "41,00", kunde.orderButton, ZERTIFIKAT));
        waitFor("Warenkorb geleert", () -> kunde.selection.getItemCount() == 0);
    }
}
