/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net;

/** Makes the context of each connection that a server socket accepts. */
public interface SSONETContextFactory {

    SSONETContext createContext();
}
