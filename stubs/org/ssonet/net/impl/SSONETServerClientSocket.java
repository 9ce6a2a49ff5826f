/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net.impl;

import java.net.Socket;

import org.ssonet.net.SSONETContext;

/** The server's side of an accepted connection, with its context. */
public class SSONETServerClientSocket extends Socket {

    SSONETContext context = null;

    public SSONETContext getContext() {
        return context;
    }
}
