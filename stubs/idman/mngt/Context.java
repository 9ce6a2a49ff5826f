/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.mngt;

import java.net.InetAddress;

import org.ssonet.net.SSONETContext;

/** A connection context made by an identity manager for one partner. */
public class Context extends SSONETContext {

    private final String partner;

    private final String pseudonym;

    private String action = null;

    private InetAddress targetAddress = null;

    private int targetPort = 0;

    /** For the partner; the context signs under the pseudonym (the manager's subject name). */
    public Context(String partner, String pseudonym) {
        this.partner = partner;
        this.pseudonym = pseudonym;
    }

    public String getPartner() {
        return partner;
    }

    public String getPseudonym() {
        return pseudonym;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public InetAddress getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(InetAddress address) {
        targetAddress = address;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int port) {
        targetPort = port;
    }
}
