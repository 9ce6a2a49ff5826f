/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.gui;

import idman.mngt.Context;
import idman.mngt.Management;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/** Shows the identity, the manager's status and its registered contexts, kept current. */
public class LocalManagementGUI extends JPanel {

    public LocalManagementGUI(Management manager, JFrame frame, Properties settings) {
        super(new BorderLayout());
        JLabel status = new JLabel(" ");
        DefaultListModel<String> contexts = new DefaultListModel<>();
        JPanel top = new JPanel(new GridLayout(0, 1));
        top.add(new JLabel("Identität: CN=" + settings.getProperty("mngt.certificate.subjectCN")));
        top.add(status);
        top.add(new JLabel("Aktive Kontexte (Partner, Aktion):"));
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(new JList<>(contexts)), BorderLayout.CENTER);
        Timer timer = new Timer(500, e -> {
            status.setText("Status: " + manager.getStatus());
            List<String> now = new ArrayList<>();
            for (Context context : manager.getContexts()) {
                now.add(context.getPartner() + ", " + context.getAction());
            }
            if (!now.equals(Collections.list(contexts.elements()))) {
                contexts.clear();
                now.forEach(contexts::addElement);
            }
        });
        timer.setInitialDelay(0);
        timer.start();
    }
}
