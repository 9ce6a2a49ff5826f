/*
 * Serves one accepted connection per thread. connect records the peer's address and port in the
 * socket's context. performRequest then reads one length-prefixed XML request, parses it and
 * passes it with that context to the Zalvilor. The reply goes back with the same framing (four
 * big-endian length bytes, then the body), or as four zero bytes when there is none, before
 * everything is closed. The static parser is shared by all threads and used under its lock.
 */
package zalvilor;

import idman.mngt.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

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
import org.ssonet.net.impl.SSONETServerClientSocket;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 
 * Bearbeitet eine einzelne Verbindung zum Zalvilor: liest die Anfrage,
 * laesst sie vom Zalvilor bearbeiten und sendet die Antwort zurueck.
 * 
 */
public class ClientTrustee extends Thread {

	private SSONETServerClientSocket socket = null;

	private Zalvilor zalvilor = null;

	/**
	 * Null until connect copies it from the socket, which must happen before performRequest hands
	 * it to handleRequest.
	 */
	private Context context = null;

	private static DocumentBuilderFactory dbf = null;

	/**
	 * Shared by every connection thread; DocumentBuilder is not guaranteed thread-safe, so each
	 * parse locks on it.
	 */
	private static DocumentBuilder db = null;

	private static TransformerFactory tf = null;

	private static Transformer t = null;
	
	static {
		
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			db = dbf.newDocumentBuilder();
			/* keine externen Entities aus empfangenen Dokumenten nachladen */
			db.setEntityResolver(new EntityResolver() {
				// External entity references resolve to empty input, so nothing is fetched while a
				// request is parsed.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			tf = TransformerFactory.newInstance();
			t = tf.newTransformer();
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
	}

	public ClientTrustee(SSONETServerClientSocket socket,
			Zalvilor zalvilor) {

		this.socket = socket;
		this.zalvilor = zalvilor;
	}

	/**
	 * Returns null when the stream ends inside the length header, when the length is 0, or when
	 * reading, parsing or handling throws.
	 */
	private Document performRequest(InputStream is) {

		try {
			/* Laenge des Blocks lesen: 4 Bytes, hoechstwertiges zuerst */
			int length = 0;
			System.out.println(length);
			int b = is.read();
			if (b == -1) {
				return null;
			}
			// Each byte shifts the earlier ones up 8 bits: 0x00 0x00 0x01 0x2C give 0, 0, 1, then
			// (1 << 8) + 44 = 300.
			length = (length << 8) + b;
			System.out.println(b);
			b = is.read();
			if (b == -1) {
				return null;
			}
			length = (length << 8) + b;
			System.out.println(b);
			b = is.read();
			if (b == -1) {
				return null;
			}
			length = (length << 8) + b;
			System.out.println(b);
			b = is.read();
			if (b == -1) {
				return null;
			}
			length = (length << 8) + b;
			System.out.println(b);
			if (length == 0) {
				return null;
			}
			/* Ende, erhalten wurde die Laenge in Bytes */

			System.out.println(length);
			/* Block so lange lesen, bis er ganz geladen wurde */
			byte buffer[] = readBlock(is, length);

			System.out.write(buffer);
			/* mach ein Dokument daraus */
			ByteArrayInputStream inStream = new ByteArrayInputStream(buffer);
			Document request;
			/* der Parser wird von allen Verbindungen geteilt */
			synchronized (db) {
				request = db.parse(inStream);
			}

			return zalvilor.handleRequest(request, context);
		} catch (Exception e) {
			System.out
					.println("ClientTrustee#performRequest: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks for at most the remaining count per call, capped at 8192, so bytes past the block stay
	 * unread; for 20000 bytes with full reads that is 8192, 8192, 3616. If the stream ends first,
	 * the shorter array is returned.
	 */
	private static byte[] readBlock(InputStream is, int length)
			throws IOException {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int remaining = length;
		int len;
		while (remaining > 0
				&& -1 != (len = is.read(chunk, 0, Math.min(chunk.length,
						remaining)))) {
			block.write(chunk, 0, len);
			remaining -= len;
		}
		return block.toByteArray();
	}

	private void connect() {
		try {

			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			// The target address and port are overwritten with the connecting peer's, the same
			// fields TrusteeToSalesMan reads from a context.
			context = (Context) socket.getContext();
			context.setTargetAddress(socket.getInetAddress());
			context.setTargetPort(socket.getPort());

			System.out.println("ClientTrustee#connect: " + socket.toString());
			Document response = performRequest(is);

			if(response!=null) {
				sendResponse(response, os);
			} 
			
			/* falls keine Antwort zurueckgekommen war - so war ein Fehler aufgetreten */
			else {
				// Four zero bytes decode as length 0, which TrusteeToSalesMan.getResponse turns
				// into null without reading a body.
				os.write(new byte[4]); //sende Dummy, damit der Client nicht im Lesen hängen bleibt
			}
			os.flush();
			os.close();
			is.close();
			socket.close();

		} catch (IOException e) {
			System.out.println("ClientTrustee#connect: " + e.getMessage());
		}
	}

	/**
	 * Errors are only printed; connect still flushes and closes the connection afterwards.
	 */
	private void sendResponse(Document response, OutputStream os) {
		ByteArrayOutputStream baos = null;
		try {
			/* erzeuge Bytes aus dem Response-Document */
			baos = new ByteArrayOutputStream();
			// A new Transformer is made per call, because one instance must not be used by several
			// threads at once.
			Transformer t = tf.newTransformer();
			t.transform(new DOMSource(response), new StreamResult(baos));
			// The header carries this array's length, e.g. 300 bytes as 0x00 0x00 0x01 0x2C.
			byte[] byteBuffer = baos.toByteArray();
			baos.close();
			baos = null;

			/* sende Laenge des Response-Bloeckchens ==> 4 Bytes ==> 
			 * int in Bytes kodieren */
			byte lenBuffer[] = { (byte) (byteBuffer.length >> 24 & 0xff),
					(byte) (byteBuffer.length >> 16 & 0xff),
					(byte) (byteBuffer.length >> 8 & 0xff),
					(byte) (byteBuffer.length & 0xff) };

			/* da die Laenge feststeht kann sie rausgeschickt werden */
			os.write(lenBuffer);

			/* der Block wird gesendet */
			os.write(byteBuffer);
			os.flush();

		} catch (IOException ioex) {
			System.out
					.println("ClientTrustee#makeResponse: " + ioex.getMessage());
		} catch (TransformerException tex) {
			System.out
					.println("ClientTrustee#makeResponse: " + tex.getMessage());
		}
	}

	/**
	 * Unchecked exceptions from connect are printed, so the thread ends without propagating them.
	 */
	public void run() {
		try {
			connect();

		} catch (Exception ex) {
			System.out.println(ex.toString()
					+ "   Fehler: Verbindung abgebrochen");
		}
	}

	/**
	 * decideSecurityGoal answers false for every goal and negotiation requests are ignored.
	 */
	static class Waiter implements ConnectionListener {

		/**
		 * @see org.ssonet.net.ConnectionListener#connectionStateChanged(org.ssonet.net.SSONETContext,
		 *      int)
		 */
		public synchronized void connectionStateChanged(SSONETContext con,
				int state) {
			if (state == 2)
				notifyAll();
		}

		/**
		 * Waits at most once, without looping; it does not register itself, so it wakes only if
		 * added as the context's listener elsewhere, and any exception from wait returns early.
		 */
		public synchronized void waitFor(SSONETContext con) {
			if (con.getConnectionState() != 2) {
				try {
					wait();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * @see org.ssonet.net.ConnectionListener#negotiationRequestReceived(org.ssonet.net.SSONETContext,
		 *      int)
		 */
		public void negotiationRequestReceived(SSONETContext con, int secType) {
		}

		public boolean decideSecurityGoal(int secType,
				ActionConfiguration conf, SSONETContext con) {
			return false;
		}
	}

}
