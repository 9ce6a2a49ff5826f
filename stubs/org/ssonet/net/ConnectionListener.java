/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net;

/** Is told of the changes of a connection's state. */
public interface ConnectionListener {

    void connectionStateChanged(SSONETContext context, int state);

    void negotiationRequestReceived(SSONETContext context, int securityType);

    boolean decideSecurityGoal(int securityType, ActionConfiguration configuration,
            SSONETContext context);
}
