/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.ssonet.net.SSONETContextFactory;

/** A plain server socket; each accepted connection gets a running context from the factory. */
public class SSONETServerSocket extends ServerSocket {

    private final SSONETContextFactory factory;

    public SSONETServerSocket(int port, SSONETContextFactory factory) throws IOException {
        super(port);
        this.factory = factory;
    }

    public Socket accept() throws IOException {
        SSONETServerClientSocket socket = new SSONETServerClientSocket();
        implAccept(socket);
        socket.context = factory.createContext();
        socket.context.setConnectionState(2);
        return socket;
    }
}
