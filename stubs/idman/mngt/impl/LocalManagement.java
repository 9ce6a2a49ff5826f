/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.mngt.impl;

import idman.mngt.Context;
import idman.mngt.Management;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The identity manager in this process: an RSA key pair and a self-signed
 * certificate for CN= the setting mngt.certificate.subjectCN.
 */
public class LocalManagement implements Management {

    private static final String ALGORITHM = "SHA256withRSA";

    private static final String ENVELOPE = "SignedDocument";

    private final KeyPair keys;

    private final X509Certificate certificate;

    private final String subject;

    private volatile String status = "";

    private final List<Context> contexts = new CopyOnWriteArrayList<>();

    public LocalManagement(Properties settings) {
        subject = settings.getProperty("mngt.certificate.subjectCN");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X500Name name = new X500NameBuilder().addRDN(BCStyle.CN, subject).build();
            long now = System.currentTimeMillis();
            certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                            new Date(now - 60000), new Date(now + 365L * 24 * 3600 * 1000),
                            name, keys.getPublic())
                            .build(new JcaContentSignerBuilder(ALGORITHM).build(keys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException("LocalManagement: " + e, e);
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public Context createContext(String partner) {
        return new Context(partner, subject);
    }

    public void registerContext(Context context) {
        if (!contexts.contains(context)) {
            contexts.add(context);
        }
    }

    public void unregisterContext(Context context) {
        contexts.remove(context);
    }

    public List<Context> getContexts() {
        return contexts;
    }

    public Document signDocument(Document document, Context context) {
        try {
            byte[] content = serialize(document);
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(keys.getPrivate());
            signature.update(content);
            Document envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = envelope.createElement(ENVELOPE);
            envelope.appendChild(root);
            append(root, "Certificate", certificate.getEncoded());
            append(root, "Signature", signature.sign());
            append(root, "Content", content);
            return envelope;
        } catch (Exception e) {
            throw new IllegalStateException("LocalManagement#signDocument: " + e, e);
        }
    }

    public Document[] verifyDocument(Document document, Context context) {
        List<Document> result = new ArrayList<>();
        NodeList envelopes = document.getElementsByTagName(ENVELOPE);
        for (int i = 0; i < envelopes.getLength(); i++) {
            Element envelope = (Element) envelopes.item(i);
            try {
                X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(decode(envelope, "Certificate")));
                byte[] content = decode(envelope, "Content");
                Signature signature = Signature.getInstance(ALGORITHM);
                signature.initVerify(signer.getPublicKey());
                signature.update(content);
                if (signature.verify(decode(envelope, "Signature")) && context.checkCertificate(signer)) {
                    result.add(parse(content));
                }
            } catch (Exception e) {
                System.out.println("LocalManagement#verifyDocument: " + e);
            }
        }
        return result.toArray(new Document[0]);
    }

    /** Parses a received document without resolving external entities. */
    public static Document parse(byte[] content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
    }

    public static byte[] serialize(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        return out.toByteArray();
    }

    private static void append(Element parent, String name, byte[] value) {
        Element child = parent.getOwnerDocument().createElement(name);
        child.appendChild(parent.getOwnerDocument().createTextNode(Base64.getEncoder().encodeToString(value)));
        parent.appendChild(child);
    }

    private static byte[] decode(Element envelope, String name) {
        return Base64.getDecoder().decode(envelope.getElementsByTagName(name).item(0).getTextContent());
    }
}
