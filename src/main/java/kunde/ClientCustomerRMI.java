/*
 * Exchanges raw byte arrays with a server, each message preceded by its length as four big-endian
 * bytes. connect asks the RemoteManagement for a port prepared for the RemoteContext, takes the
 * host from the "rmi.registry" setting, and opens the socket through the RemoteSocketFactory's
 * client socket factory. perform sends one request and blocks until one framed reply is read, and
 * disconnect closes the streams and then the socket that connect opened.
 */
package kunde;

import idman.mngt.RemoteSocketFactory;
import idman.rmi.RemoteContext;
import idman.rmi.RemoteManagement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

public class ClientCustomerRMI {
    private Socket socket;

    private InputStream is;

    private OutputStream os;

    private RemoteContext remote;

    private RemoteManagement manager;

    private RemoteSocketFactory factory;

    private Properties settings;

    /**
     * On IOException the socket is closed, any error from that close is ignored, and false is
     * returned; the streams perform needs are set only on success.
     */
    public boolean connect() {
        try {
            int portNr = manager.prepareConnection(remote);
            String name = settings.getProperty("rmi.registry");
            socket = factory.createClientSocketFactory().createSocket(name, portNr);
            os = socket.getOutputStream();
            is = socket.getInputStream();
            return true;
        } catch (IOException ex1) {
            System.out.println("ClientCustomerRMI#connect: " + ex1.getMessage());
            try {
                socket.close();
            } catch (Exception ex3) {
            }
            return false;
        }
    }

    public void disconnect() {
        try {
            is.close();
            os.close();
            socket.close();
        } catch (IOException ex1) {
            System.out.println("ClientCustomerRMI#disconnect: "
                    + ex1.getMessage());
            try {
                socket.close();
            } catch (Exception ex3) {
            }
        }
    }

    public ClientCustomerRMI(RemoteContext con, RemoteManagement man,
            RemoteSocketFactory fac, Properties p) {
        remote = con;
        manager = man;
        factory = fac;
        settings = p;
    }

    /**
     * sendRequest only prints its errors, so the read is still attempted; null means the header
     * was incomplete or gave a non-positive length.
     */
    public byte[] perform(byte[] req) {
        sendRequest(req);
        return getResponse();
    }

    private void sendRequest(byte[] data) {
        try {
            // A 5-byte request gets the header 0x00 0x00 0x00 0x05.
            byte[] len = new byte[] {(byte) ((data.length >> 24) & 0xff),
                    (byte) ((data.length >> 16) & 0xff),
                    (byte) ((data.length >> 8) & 0xff),
                    (byte) (data.length & 0xff)};
            os.write(len);
            os.write(data);
            os.flush();
        } catch (IOException ex1) {
            System.out.println("ClientCustomerRMI#sendRequest: "
                    + ex1.getMessage());
        }
    }

    private byte[] getResponse() {
        try {
            int ch1, ch2, ch3, ch4;
            if ((ch1 = is.read()) == -1)
                return null;
            int length = ch1;
            if ((ch2 = is.read()) == -1)
                return null;
            length = ((length << 8) + ch2);
            if ((ch3 = is.read()) == -1)
                return null;
            length = ((length << 8) + ch3);
            if ((ch4 = is.read()) == -1)
                return null;
            length = ((length << 8) + ch4);
            // A zero length, or a first byte of 0x80 or more that makes the int negative, returns
            // null.
            if (length <= 0)
                return null;
            return readPayload(length);
        } catch (Exception ex1) {
            System.out.println("ClientCustomerRMI#getResponse: "
                    + ex1.getMessage());
            ex1.printStackTrace();
            return null;
        }
    }

    /**
     * Stops after length bytes or at end of stream, reading at most 8192 per call; an early end
     * returns a shorter array without error.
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
}
