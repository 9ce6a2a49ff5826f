/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net;

import java.security.cert.X509Certificate;

/** Decides on a partner's certificate: 1 accept, -1 reject, 0 no decision. */
public interface CertificateListener {

    int checkCertificate(SSONETContext context, X509Certificate certificate);
}
