/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rules;

import idman.mngt.Context;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.ssonet.net.CertificateListener;
import org.ssonet.net.SSONETContext;

/**
 * Evaluates a certificate's chain. The stand-in knows no certificate
 * authority, so every certificate fails the chain rule and the
 * ChainEvaluationListener decides: 1 on true, -1 on false.
 */
public class DefaultCertificateListener implements CertificateListener {

    private static final Condition CHAIN = new Condition("Zertifikatskette");

    private final ChainEvaluationListener chainer;

    public DefaultCertificateListener(ChainEvaluationListener chainer) {
        this.chainer = chainer;
    }

    public int checkCertificate(SSONETContext context, X509Certificate certificate) {
        Context idmanContext = (Context) context;
        try {
            return chainer.doWarning("Das Zertifikat stammt von keiner bekannten Zertifizierungsstelle.",
                    CHAIN, certificate.getSubjectX500Principal().getName(), certificate.getEncoded(),
                    idmanContext, idmanContext.getAction()) ? 1 : -1;
        } catch (CertificateEncodingException e) {
            return -1;
        }
    }
}
