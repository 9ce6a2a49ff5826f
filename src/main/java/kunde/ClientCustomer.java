/*
 * Sends an XML request over an SSONET client socket and reads back one XML response, each framed
 * by a four-byte big-endian length prefix. The constructor takes the target host and port from the
 * Context. connect opens the socket, blocks in waitRunning until the connection state reaches 2
 * through the ConnectionListener callbacks, and only then takes the streams. perform serializes
 * the request and parses the reply with the static DocumentBuilder, which every instance shares.
 */
package kunde;

import idman.mngt.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.impl.SSONETClientSocket;
import org.w3c.dom.Document;

public class ClientCustomer implements ConnectionListener {
    private Socket socket;

    private InputStream is;

    private OutputStream os;

    private Context context;

    private int port;

    private InetAddress address;

    /**
     * The factories, parser and transformer are static and shared by all instances; if a step in
     * the static block throws, the exception is printed and that field and every later one stay
     * null.
     */
    private static DocumentBuilderFactory dbf = null;

    private static DocumentBuilder db = null;

    private static TransformerFactory tf = null;

    private static Transformer t = null;

    static {
        try {
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // responses come from the remote side; do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            tf = TransformerFactory.newInstance();
            t = tf.newTransformer();
        } catch (ParserConfigurationException ex) {
            System.err.println("ClientCustomer<init>: Could not create Factory"
                    + ex.getMessage());
            ex.printStackTrace();
        } catch (TransformerConfigurationException ex) {
            System.err.println("ClientCustomer<init>: Could not create Factory"
                    + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Called for state changes of a context this object listens to; it wakes waiting threads only
     * when the previous state was 2, and waitRunning then rechecks the current state itself.
     */
    public synchronized void connectionStateChanged(SSONETContext context,
            int oldState) {
        if (oldState == 2) {
            notifyAll();
        }
    }

    /**
     * Because this method is synchronized, the callback's notifyAll cannot run until wait()
     * releases the monitor, so a change between the state test and the wait is not lost.
     * Interrupts are ignored and the loop goes on.
     */
    public synchronized void waitRunning(SSONETContext context) {
        context.addConnectionListener(this);
        while (context.getConnectionState() != 2) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
            Thread.yield();
        }
        context.removeConnectionListener(this);
    }

    /**
     * Returns true only once state 2 is reached and both streams are set, and perform depends on
     * those streams. On IOException the socket is closed, any error from that close is ignored,
     * and false is returned.
     */
    public boolean connect() {
        try {
            socket = new SSONETClientSocket(address.getHostName(), port,
                    context);
            System.out.println("ClientCustomer#connect: " + socket.toString());
            waitRunning(context);
            os = socket.getOutputStream();
            is = socket.getInputStream();
            return true;
        } catch (IOException ex1) {
            System.out.println("ClientCustomer#connect: " + ex1.getMessage());
            try {
                socket.close();
            } catch (Exception ex3) {
            }
            return false;
        }
    }

    /**
     * If any close throws, the socket close is tried once more and its error ignored.
     */
    public void disconnect() {
        try {
            is.close();
            os.close();
            socket.close();
        } catch (IOException ex1) {
            System.out.println("ClientCustomer#disconnect: "
                    + ex1.getMessage());
            try {
                socket.close();
            } catch (Exception ex3) {
            }
        }
    }

    public ClientCustomer(Context con) {
        context = con;
        address = context.getTargetAddress();
        port = context.getTargetPort();
        System.out.println("ClientCustomer:<init>: " + address + ":" + port);
    }

    /**
     * sendRequest only prints its errors, so the read runs anyway; null means no usable reply.
     */
    public Document perform(Document requestDoc) {
        sendRequest(requestDoc);
        return getResponse();
    }

    private void sendRequest(Document requestDoc) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole DOM is serialized into memory first because the length prefix must be
            // known before any byte is sent.
            tf.newTransformer().transform(new DOMSource(requestDoc),
                    new StreamResult(baos));
            byte[] buf = baos.toByteArray();
            baos.close();
            // A 300-byte body gives the header 0x00 0x00 0x01 0x2C.
            byte[] len = new byte[] {(byte) ((buf.length >> 24) & 0xff),
                    (byte) ((buf.length >> 16) & 0xff),
                    (byte) ((buf.length >> 8) & 0xff),
                    (byte) (buf.length & 0xff)};
            os.write(len);
            os.write(buf);
            os.flush();
        } catch (IOException ex1) {
            System.out.println("ClientCustomer#sendRequest: " + ex1.getMessage());
        } catch (TransformerException ex2) {
            System.out.println("ClientCustomer#sendRequest: " + ex2.getMessage());
        }
    }

    private Document getResponse() {
        try {
            int ch1, ch2, ch3, ch4;
            if ((ch1 = is.read()) == -1)
                return null;
            int length = ch1;
            if ((ch2 = is.read()) == -1)
                return null;
            // Shift-and-add rebuilds the value: bytes 0x00 0x00 0x01 0x2C give (1 << 8) + 0x2C =
            // 300.
            length = ((length << 8) + ch2);
            if ((ch3 = is.read()) == -1)
                return null;
            length = ((length << 8) + ch3);
            if ((ch4 = is.read()) == -1)
                return null;
            length = ((length << 8) + ch4);
            // A zero length, or a first byte of 0x80 or more that makes the int negative, counts
            // as no response.
            if (length <= 0)
                return null;
            byte[] buf = readPayload(length);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            Document responseDoc;
            // The parser is shared by the catalog and order threads.
            synchronized (db) {
                responseDoc = db.parse(bais);
            }
            return responseDoc;
        } catch (Exception ex1) {
            System.out.println("ClientCustomer#getResponse: " + ex1.getMessage());
            ex1.printStackTrace();
            return null;
        }
    }

    /**
     * Reads at most 8192 bytes per call until length bytes arrive or the stream ends, so a
     * 20000-byte body takes slices of up to 8192, 8192 and 3616. An early end returns a shorter
     * array without error.
     */
    private byte[] readPayload(int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int n = 0;
        int s;
        while (n < length
                && (s = is.read(chunk, 0, Math.min(chunk.length, length - n))) != -1) {
            baos.write(chunk, 0, s);
            n += s;
        }
        return baos.toByteArray();
    }

    public void negotiationRequestReceived(SSONETContext arg0, int arg1) {
    }

    /**
     * Answers false for every security goal.
     */
    public boolean decideSecurityGoal(int arg0, ActionConfiguration arg1,
            SSONETContext arg2) {
        return false;
    }
}
