/*
 * Accepts connections on the given port through an SSONET server socket and starts a separate
 * ClientTrustee thread for each, all sharing one Zalvilor.
 */
package zalvilor;

import java.net.ServerSocket;

import org.ssonet.net.SSONETContextFactory;
import org.ssonet.net.impl.SSONETServerClientSocket;
import org.ssonet.net.impl.SSONETServerSocket;

/**
 * 
 * Nimmt Verbindungen zum Zalvilor an und bearbeitet jede in einem eigenen
 * ClientTrustee-Thread.
 * 
 */
public class ServerTrustee extends Thread {

	private ServerSocket server;

	private Zalvilor zalvilor;

	public ServerTrustee(Zalvilor zalvilor, int port,
			SSONETContextFactory certProv) {
		try {
			this.zalvilor = zalvilor;
			// If the socket cannot be created, the error is only printed and server stays null.
			server = new SSONETServerSocket(port, certProv);

		} catch (Exception ex) {
			System.out.println("ServerTrustee<init>: " + ex.getMessage());

		}
	}

	public void run() {
		try {
			// The loop ends only when accept or starting a thread throws; the trace is printed and
			// no further connections are accepted.
			while (true) {

				SSONETServerClientSocket client = (SSONETServerClientSocket) server
						.accept();

				(new ClientTrustee(client, zalvilor)).start();

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
