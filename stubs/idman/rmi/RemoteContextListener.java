/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

/** The client's callback for the certificates of a remote context's partner. */
public interface RemoteContextListener extends Remote {

    /** 1 accept, -1 reject, 0 no decision. */
    int checkCertificate(RemoteContext context, X509Certificate certificate) throws RemoteException;

    /** The index of the chosen option. */
    int showWarning(RemoteContext context, String[] message, String[] options, int initialOption)
            throws RemoteException;
}
