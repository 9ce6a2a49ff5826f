/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rules;

import idman.mngt.Context;

/** Is asked whether to go on when a certificate fails a rule of its chain. */
public interface ChainEvaluationListener {

    boolean doWarning(String warning, Condition condition, String subject, byte[] certificate,
            Context context, String action);
}
