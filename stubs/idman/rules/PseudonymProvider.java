/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rules;

import idman.mngt.Context;

/** Chooses the pseudonym a context signs under. */
public class PseudonymProvider {

    /** The stand-in has one identity a manager: its subject name. */
    public static String getPersonalPseudonym(String partner, String action, Context context) {
        return context.getPseudonym();
    }
}
