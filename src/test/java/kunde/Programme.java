package kunde;

import static org.junit.jupiter.api.Assertions.fail;

import idman.mngt.Context;
import idman.mngt.impl.LocalManagement;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.w3c.dom.Document;

/**
 * For the tests: starts the merchant and the trustee once, as their README
 * commands do, on test ports; signs and sends documents under a test
 * identity; and works the customer's windows as a user would.
 */
public class Programme {

    /**
     * The customer is pointed at these ports in kunde.
     */
    public static final int HAENDLER = 14013;

    public static final int TREUHAENDER = 14012;

    /**
     * Button and title texts come from the look and feel, so the tests match its locale.
     */
    public static final String OK = UIManager.getString("OptionPane.okButtonText");

    public static final String CANCEL = UIManager.getString("OptionPane.cancelButtonText");

    public static final String MELDUNG = UIManager.getString("OptionPane.messageDialogTitle");

    /**
     * A separate identity with CN Tester, used for signing, verifying and sending in the tests.
     */
    public static final LocalManagement TESTER = new LocalManagement(settings("Tester"));

    private static boolean gestartet = false;

    /**
     * The windows whose WINDOW_OPENED has been dispatched. A JOptionPane resets its value when its
     * COMPONENT_SHOWN arrives, which comes before that; a click before it would be lost.
     */
    private static final Set<Window> GEOEFFNET = Collections.synchronizedSet(new HashSet<>());

    static {
        // Registered in the static initializer, before any window of the tests opens.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED) {
                GEOEFFNET.add((Window) e.getSource());
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Synchronized with the flag, so merchant and trustee are started once per JVM for all test
     * classes.
     */
    public static synchronized void start() throws Exception {
        if (!gestartet) {
            lorrilor.MainClass.main(new String[] {"-port", "" + HAENDLER});
            zalvilor.MainClass.main(new String[] {"-port", "" + TREUHAENDER});
            gestartet = true;
        }
    }

    public static Properties settings(String name) {
        Properties settings = new Properties();
        settings.setProperty("mngt.certificate.subjectCN", name);
        return settings;
    }

    public static Document parse(String xml) throws Exception {
        return LocalManagement.parse(xml.getBytes("UTF-8"));
    }

    /** The document signed by the test identity. */
    public static Document signed(String xml) throws Exception {
        // Each call signs under a new context.
        return TESTER.signDocument(parse(xml), TESTER.createContext("Test"));
    }

    /** The signed documents in d, any signer accepted. */
    public static Document[] open(Document d) {
        return TESTER.verifyDocument(d, TESTER.createContext("Test"));
    }

    /** Sends d to the port on this machine as the customer does, and returns the answer. */
    public static Document send(int port, Document d) {
        Context context = TESTER.createContext("Test");
        context.setTargetAddress(InetAddress.getLoopbackAddress());
        context.setTargetPort(port);
        ClientCustomer client = new ClientCustomer(context);
        if (!client.connect()) {
            fail("keine Verbindung zu " + port);
        }
        Document answer = client.perform(d);
        client.disconnect();
        return answer;
    }

    public static String text(Document d, String tag) {
        return d.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** What the action prints to System.out. */
    public static String output(Runnable action) {
        // System.out is replaced for the whole JVM, so output from other threads during the action
        // is caught too.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 300 tries 100 ms apart give about 30 seconds before failing.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("nicht eingetreten: " + what);
    }

    public static void edt(Runnable action) throws Exception {
        // invokeAndWait blocks until the action has run, and it throws when called on the event
        // thread itself.
        SwingUtilities.invokeAndWait(action);
    }

    /** Clicks later on the event thread, since the click may open a modal dialog. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    public static JMenuItem item(MainFrame frame, String menu, String text) {
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu jMenu = frame.getJMenuBar().getMenu(m);
            // The condition skips every menu with another text.
            for (int i = 0; jMenu.getText().equals(menu) && i < jMenu.getItemCount(); i++) {
                if (jMenu.getItem(i) != null && jMenu.getItem(i).getText().equals(text)) {
                    return jMenu.getItem(i);
                }
            }
        }
        // fail throws, and the return only satisfies the compiler.
        return fail("kein Menüpunkt " + menu + "/" + text);
    }

    public static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                // Searches the whole component tree below the container, not the container itself.
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** The showing window with this title that holds a button with this text (if one is given). */
    public static Window window(String title, String button) throws Exception {
        Window[] result = new Window[1];
        waitFor("Fenster " + title, () -> {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Dialog ? ((Dialog) w).getTitle()
                        : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null;
                // Only windows whose WINDOW_OPENED was seen, so no click is sent before the dialog
                // takes it.
                if (w.isShowing() && GEOEFFNET.contains(w) && title.equals(t)
                        && (button == null || button(w, button) != null)) {
                    result[0] = w;
                    return true;
                }
            }
            return false;
        });
        return result[0];
    }

    public static AbstractButton button(Container container, String text) {
        for (AbstractButton b : find(container, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    /** Answers the dialog with this title by a click on the button. */
    public static void answer(String title, String button) throws Exception {
        click(button(window(title, button), button));
    }

    // the customer's main window

    /** Starts the customer as its README command does, pointed at the test ports. */
    public static MainFrame kunde(Class<? extends MainFrame> type, String... args) throws Exception {
        start();
        Kunde.main(args);
        // getClass() must equal type exactly, so a subclass frame does not match.
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            if (f.getClass() == type) {
                MainFrame frame = (MainFrame) f;
                // Points the customer at the test ports.
                frame.traderData = new PrivateData(HAENDLER, "Kunde", "localhost");
                frame.trusteeData = new PrivateData(TREUHAENDER, "Kunde", "localhost");
                return frame;
            }
        }
        return fail("kein " + type.getSimpleName());
    }

    /** The first log entry after the given number of entries that ends a job. */
    public static String ergebnis(MainFrame frame, int rowsBefore) throws Exception {
        String[] result = new String[1];
        waitFor("Ergebnis im Log", () -> {
            // New entries come first in the log. With 10 rows before and 13 now, rows 2 to 0 are
            // new, and the oldest of them is read first.
            for (int i = frame.logModel.getRowCount() - rowsBefore - 1; i >= 0; i--) {
                Object state = frame.logModel.getValueAt(i, 2);
                if ("Fertig".equals(state) || "Abbruch".equals(state)) {
                    result[0] = (String) frame.logModel.getValueAt(i, 1);
                    return true;
                }
            }
            return false;
        });
        return result[0];
    }

    /** Asks for the catalog and answers the certificate question. */
    public static String katalog(MainFrame frame, String dialog, String button) throws Exception {
        // Rows are counted before the click, so only entries from this request are read.
        int rows = frame.logModel.getRowCount();
        click(item(frame, "H\u00e4ndler", "Katalog anfordern"));
        answer(dialog, button);
        return ergebnis(frame, rows);
    }

    public static void sicherKatalog(MainFrame frame, String dialog) throws Exception {
        if (!frame.catalog.isInitialized()) {
            katalog(frame, dialog, OK);
        }
    }

    /** Selects the catalog entry by a click and puts the count of it into the basket. */
    public static void inDenKorb(MainFrame frame, int entry, int count) throws Exception {
        edt(() -> {
            frame.catalog.setSelectedIndex(entry);
            // itemSelected is called only when the entry is not the last selected one, so a
            // repeated entry is not clicked again.
            if (frame.catalog.getLastSelectedItem() != entry) {
                frame.catalog.itemSelected();
            }
            frame.numberField.setText("" + count);
            frame.addButton.doClick();
        });
    }

    /** Orders with this money and answers the trustee's certificate question. */
    public static String bestellen(MainFrame frame, String geld, AbstractButton bestellen, String dialog)
            throws Exception {
        int rows = frame.logModel.getRowCount();
        edt(() -> frame.moneyField.setText(geld));
        click(bestellen);
        answer(dialog, OK);
        return ergebnis(frame, rows);
    }
}
