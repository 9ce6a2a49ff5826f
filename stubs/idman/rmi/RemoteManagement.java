/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rmi;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

/** An identity manager in another process, reached through RMI. */
public interface RemoteManagement extends Remote {

    RemoteContext createRemoteContext(InetAddress address, int port, String partner, String action)
            throws RemoteException;

    void addRemoteContextListener(RemoteContextListener listener, RemoteContext context)
            throws RemoteException;

    void removeRemoteContextListener(RemoteContextListener listener, RemoteContext context)
            throws RemoteException;

    void destroyRemoteContext(RemoteContext context) throws RemoteException;

    /** A port on the manager's host that is relayed to the context's target. */
    int prepareConnection(RemoteContext context) throws RemoteException;

    byte[] signDocument(byte[] document, RemoteContext context) throws RemoteException;

    byte[][] verifyDocument(byte[] document, RemoteContext context) throws RemoteException;
}
