/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rmi.impl;

import idman.mngt.RemoteSocketFactory;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Properties;

/** Plain sockets. */
public class RemoteSocketFactoryImpl implements RemoteSocketFactory {

    public RemoteSocketFactoryImpl(Properties settings) {
    }

    public RMIClientSocketFactory createClientSocketFactory() {
        return new PlainClientSocketFactory();
    }

    public RMIServerSocketFactory createServerSocketFactory() {
        return ServerSocket::new;
    }

    static class PlainClientSocketFactory implements RMIClientSocketFactory, Serializable {

        private static final long serialVersionUID = 1L;

        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(host, port);
        }
    }
}
