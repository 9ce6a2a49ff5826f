/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net.impl;

import java.io.IOException;
import java.net.Socket;

import org.ssonet.net.SSONETContext;

/** A plain socket to host:port; the context runs (state 2) once connected. */
public class SSONETClientSocket extends Socket {

    public SSONETClientSocket(String host, int port, SSONETContext context) throws IOException {
        super(host, port);
        context.setConnectionState(2);
    }
}
