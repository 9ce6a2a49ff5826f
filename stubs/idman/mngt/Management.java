/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.mngt;

import java.util.List;

import org.w3c.dom.Document;

/** An identity manager: its contexts, its status, and signing under its identity. */
public interface Management {

    void setStatus(String status);

    String getStatus();

    Context createContext(String partner);

    void registerContext(Context context);

    void unregisterContext(Context context);

    /** The registered (active) contexts. */
    List<Context> getContexts();

    /** A new document: an envelope holding the signer's certificate, the signature and the document. */
    Document signDocument(Document document, Context context);

    /**
     * One document for each envelope in the given one whose signature checks
     * and whose certificate the context accepts; none for an unsigned or
     * altered document.
     */
    Document[] verifyDocument(Document document, Context context);
}
