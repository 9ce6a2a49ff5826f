/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.mngt;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/** The sockets for talking with a remote identity manager. */
public interface RemoteSocketFactory {

    RMIClientSocketFactory createClientSocketFactory();

    RMIServerSocketFactory createServerSocketFactory();
}
