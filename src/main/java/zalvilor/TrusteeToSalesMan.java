/*
 * Client side of the framing ClientTrustee serves. The constructor takes the target address and
 * port from a context, and connect opens an SSONET client socket with that context and blocks in
 * waitRunning until it reports state 2. perform then writes one request frame (four big-endian
 * length bytes plus serialized XML) and reads one reply frame back into a Document. connect must
 * succeed before perform or disconnect, since both use the streams it sets.
 */
package zalvilor;

import idman.mngt.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/*
 Connection from the trustee to the address and port given in the context:
 sends a request document and reads the response document
 */

public class TrusteeToSalesMan implements ConnectionListener {

	private Socket socket;

	private InputStream is;

	private OutputStream os;

	private Context context;

	/**
	 * Copied from the context in the constructor, so later changes to the context are not seen by
	 * connect.
	 */
	private int port;

	private InetAddress address;

	private static DocumentBuilderFactory dbf = null;

	private static DocumentBuilder db = null;

	private static TransformerFactory tf = null;

	private static Transformer t = null;
	
	static {

		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			db = dbf.newDocumentBuilder();
			// do not load external entities from received documents
			db.setEntityResolver(new EntityResolver() {
				// External entity references resolve to empty input, so nothing is fetched while a
				// reply is parsed.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			tf = TransformerFactory.newInstance();
			t = tf.newTransformer();

		} catch (ParserConfigurationException e) {
			System.err.println("TrusteeToSalesMan<init>: Could not create Factory"+e.getMessage());
			
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			System.err.println("TrusteeToSalesMan<init>: Could not create Factory"+e.getMessage());
			
			e.printStackTrace();
		}
	}

	/**
	 * @see org.ssonet.net.ConnectionListener#connectionStateChanged(org.ssonet.net.SSONETContext,
	 *      int)
	 */
	public synchronized void connectionStateChanged(SSONETContext con,
			int state) {
		if (state == 2) {
			notifyAll();
		}
	}

	/**
	 * @see org.ssonet.net.ConnectionListener#negotiationRequestReceived(org.ssonet.net.SSONETContext,
	 *      int)
	 */
	public void negotiationRequestReceived(SSONETContext con, int secType) {
	}

	public boolean decideSecurityGoal(int secType, ActionConfiguration conf,
			SSONETContext con) {
		return false;
	}

	// Monitor function waiting until connection is created
	public synchronized void waitRunning(SSONETContext con) {
		// Registers before checking the state; because this method and connectionStateChanged
		// share the monitor, a change cannot slip in between the check and wait.
		con.addConnectionListener(this);
		// Rechecks after every wakeup or interrupt, so it returns only at state 2; the listener is
		// then removed again.
		while (con.getConnectionState() != 2) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
			Thread.yield();
		}
		con.removeConnectionListener(this);
	}

	/**
	 * Function to establish a connection to the server described in the
	 * context
	 * 
	 * @return true if the connection was established
	 */
	public boolean connect() {

		try {
			
			// The context passed here is the one waitRunning watches.
			socket = new SSONETClientSocket(address.getHostName(), port, context);
			System.out.println("TrusteeToSalesman#connect: "+socket.toString());
			
			
			waitRunning(context);
			os = socket.getOutputStream();
			is = socket.getInputStream();

			return true;

		} catch (IOException ioex) {
			System.out.println("TrusteeToSalesMan#connect: " + ioex.getMessage());
			
			// Close errors are ignored, including a socket never assigned because its constructor
			// threw.
			try {
			socket.close();
			} catch (Exception e){
				
			}
			
			return false;
		}
	}

	/**
	 * close connection
	 */
	public void disconnect() {
		// Requires a successful connect, which is what sets is and os; on an IOException the
		// socket close is tried again with its errors ignored.
		try {

			is.close();
			os.close();
			socket.close();

		} catch (IOException ioex) {
			System.out.println("TrusteeToSalesMan#disconnect: " + ioex.getMessage());
			try {
			socket.close();
			}
			catch (Exception e){
				
			}
		}
	}

	/**
	 * Function to create instance of class getting the context
	 */
	public TrusteeToSalesMan(Context _context) {

		context = _context;
		address = context.getTargetAddress();
		port = context.getTargetPort();
		
		System.out.println("TrusteeToSalesMan:<init>: "+address+":"+port);
	}

	/**
	 * Sends the request and reads the response directly afterwards
	 * 
	 */
	public Document perform(Document toSend) {
		
			// sendRequest only prints its errors, so getResponse runs even when nothing was sent;
			// the result is null on any receive failure.
			sendRequest(toSend);
			return getResponse();
		
		} 

	// One inner method: Sending
	private void sendRequest(Document request) {

		try {
			
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Created per call rather than shared, since one Transformer must not serve several
			// threads at once.
			Transformer t = tf.newTransformer();
			t.transform(new DOMSource(request), new StreamResult(baos));
			byte[] data = baos.toByteArray();
			baos.close();
			baos = null;
			
		
			
			// Big-endian length header: 300 bytes give 0x00 0x00 0x01 0x2C, the form
			// ClientTrustee.performRequest decodes.
			byte lenBuffer[] = {(byte)(data.length>>24&0xff), (byte) (data.length>>16&0xff),
					(byte) (data.length>>8&0xff), (byte) (data.length&0xff)};
			
			os.write(lenBuffer);
			
			/* der Block wird gesendet */
			os.write(data);
			os.flush();

		} 
		 catch (IOException ioex) {
			System.out.println("TrusteeToSalesMan#sendRequest: " + ioex.getMessage());

		} catch (TransformerException e) {
			System.out.println("TrusteeToSalesMan#sendRequest: " + e.getMessage());
		}
	}

	/**
	 * Same chunked read as in ClientTrustee: at most min(8192, remaining) bytes per call, and a
	 * shorter array if the stream ends early.
	 */
	private static byte[] readBlock(InputStream in, int length)
			throws IOException {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int remaining = length;
		int len;
		while (remaining > 0
				&& -1 != (len = in.read(chunk, 0, Math.min(chunk.length,
						remaining)))) {
			block.write(chunk, 0, len);
			remaining -= len;
		}
		return block.toByteArray();
	}

	// One inner method: receiving
	private Document getResponse() {
		try {

			/* Laenge des Blocks lesen: 4 Bytes, hoechstwertiges zuerst */
			int length = 0;
			int b = is.read();
			if (b == -1) {
				return null;
			}
			// Each byte shifts the earlier ones up 8 bits, so 0x00 0x00 0x01 0x2C becomes 300.
			length = (length << 8) + b;
			b = is.read();
			if (b == -1) {
				return null;
			}
			length = (length << 8) + b;
			b = is.read();
			if (b == -1) {
				return null;
			}
			length = (length << 8) + b;
			b = is.read();
			if (b == -1) {
				return null;
			}
			length = (length << 8) + b;
			// Length 0 is what ClientTrustee sends when it has no reply; it yields null without
			// reading a body.
			if (length == 0) {
				return null;
			}

			/* Ende, erhalten wurde die Laenge in Bytes */

			System.out.println(length);
			/* Block so lange lesen, bis er ganz geladen wurde */
			byte buffer[] = readBlock(is, length);

			ByteArrayInputStream inStream = new ByteArrayInputStream(buffer);
			/* der Parser wird von allen Verbindungen geteilt */
			synchronized (db) {
				// This class has its own static parser, separate from ClientTrustee's, shared by
				// every instance; parsing inside the lock keeps threads from using it at once.
				return db.parse(inStream);
			}

		} catch (Exception e) {
			System.out.println("TrusteeToSalesMan#getResponse: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		
	}

}
