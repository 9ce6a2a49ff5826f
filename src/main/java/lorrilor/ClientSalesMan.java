/*
 * Serves one accepted connection on its own thread. run points the socket's Context at the peer,
 * reads one length-prefixed XML request and passes the parsed document to Lorrilor.handleRequest.
 * It then writes the serialized answer back in the same framing. Any failure before the write ends
 * the connection with nothing sent, and the socket is closed either way.
 */
package lorrilor;

import idman.mngt.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ssonet.net.impl.SSONETServerClientSocket;
import org.w3c.dom.Document;

/**
 * Handles one connection to the merchant: reads the request, lets the
 * merchant answer it and sends the answer back, each block after its length
 * in 4 bytes, most significant first. No answer is sent as a length of 0.
 */
public class ClientSalesMan extends Thread {
    private SSONETServerClientSocket socket = null;
    private Lorrilor lorrilor = null;

    public ClientSalesMan(SSONETServerClientSocket socket, Lorrilor lorrilor) {
        this.socket = socket;
        this.lorrilor = lorrilor;
    }

    public void run() {
        try {
            // The context gets the peer's address and port before handleRequest registers and uses
            // it.
            Context context = (Context) socket.getContext();
            context.setTargetAddress(socket.getInetAddress());
            context.setTargetPort(socket.getPort());
            System.out.println("ClientSalesMan#run: " + socket.toString());

            DataInputStream is = new DataInputStream(socket.getInputStream());
            // A negative length makes the array allocation throw, and readFully throws if the
            // stream ends before the announced number of bytes.
            byte[] buffer = new byte[is.readInt()];
            is.readFully(buffer);

            /* keine externen Entities aus empfangenen Dokumenten nachladen */
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // With this feature set, a request that holds a DOCTYPE fails to parse and lands in
            // the catch below without an answer.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document request = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(buffer));
            Document response = lorrilor.handleRequest(request, context);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (response != null) {
                TransformerFactory.newInstance().newTransformer()
                        .transform(new DOMSource(response), new StreamResult(baos));
            }
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            os.writeInt(baos.size());
            baos.writeTo(os);
            os.flush();
        } catch (Exception e) {
            System.out.println("ClientSalesMan#run: " + e);
        } finally {
            // Closing in finally also covers the failure paths, so the peer sees the stream end
            // after a missing or partial answer.
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
