/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one connection (2: running) and the listeners that are told
 * of its changes and asked about the partner's certificate.
 */
public class SSONETContext {

    private volatile int connectionState = 0;

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    private final List<CertificateListener> certificateListeners = new CopyOnWriteArrayList<>();

    private ActionConfiguration ownActionConfiguration = null;

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int state) {
        connectionState = state;
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionStateChanged(this, state);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void addCertificateListener(CertificateListener listener) {
        certificateListeners.add(listener);
    }

    public void setOwnActionConfiguration(ActionConfiguration configuration) {
        ownActionConfiguration = configuration;
    }

    /**
     * Asks the certificate listeners in the order they were added; the first
     * answer other than 0 decides, and none deciding means accepted.
     */
    public boolean checkCertificate(X509Certificate certificate) {
        for (CertificateListener listener : certificateListeners) {
            int answer = listener.checkCertificate(this, certificate);
            if (answer != 0) {
                return answer > 0;
            }
        }
        return true;
    }
}
