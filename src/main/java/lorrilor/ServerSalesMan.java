/*
 * Accepts SSONET connections for the merchant and serves each one on its own ClientSalesMan
 * thread, all sharing one Lorrilor.
 */
package lorrilor;

import java.net.ServerSocket;

import org.ssonet.net.SSONETContextFactory;
import org.ssonet.net.impl.SSONETServerClientSocket;
import org.ssonet.net.impl.SSONETServerSocket;

public class ServerSalesMan extends Thread {
    private ServerSocket server = null;
    private Lorrilor lorrilor = null;

    /**
     * If the server socket cannot be opened, the error is only printed and the object is still
     * built, with server left null.
     */
    public ServerSalesMan(Lorrilor lorrilor, int port, SSONETContextFactory factory) {
        try {
            this.lorrilor = lorrilor;
            server = new SSONETServerSocket(port, factory);
        } catch (Exception e) {
            System.out.println("ServerSalesMan<init>: " + e.getMessage());
        }
    }

    public void run() {
        try {
            // Runs until an exception, which is printed and ends the thread; each accepted socket
            // is cast to SSONETServerClientSocket.
            while (true) {
                SSONETServerClientSocket socket = (SSONETServerClientSocket) server
                        .accept();
                ClientSalesMan client = new ClientSalesMan(socket, lorrilor);
                client.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
