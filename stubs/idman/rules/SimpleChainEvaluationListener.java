/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rules;

import idman.mngt.Context;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Asks the user with a yes/no dialog. */
public class SimpleChainEvaluationListener implements ChainEvaluationListener {

    private final Component parent;

    public SimpleChainEvaluationListener(Component parent) {
        this.parent = parent;
    }

    public boolean doWarning(String warning, Condition condition, String subject, byte[] certificate,
            Context context, String action) {
        String[] lines = {warning, "Regel: " + condition, "Zertifikat: " + subject,
            "Aktion: " + action, "Trotzdem fortfahren?"};
        return JOptionPane.showConfirmDialog(parent, lines, "Warnung",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}
