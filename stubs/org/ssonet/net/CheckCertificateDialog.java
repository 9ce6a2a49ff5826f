/*
 * Stand-in for the outside library org.ssonet, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package org.ssonet.net;

import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

/** Asks the user whether to accept a certificate. */
public class CheckCertificateDialog {

    /** A modal OK/Cancel dialog showing the certificate; true on OK. */
    public static boolean getAnswer(String title, X509Certificate certificate) {
        String[] lines = {
            "Subjekt: " + certificate.getSubjectX500Principal().getName(),
            "Aussteller: " + certificate.getIssuerX500Principal().getName(),
            "Gültig: " + certificate.getNotBefore() + " bis " + certificate.getNotAfter(),
            "Seriennummer: " + certificate.getSerialNumber(),
            "Zertifikat akzeptieren?"};
        return JOptionPane.showConfirmDialog(null, lines, title,
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }
}
