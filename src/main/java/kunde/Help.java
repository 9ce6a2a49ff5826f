/*
 * Provides the help menu, whose two items each show a message dialog over the main frame. The info
 * dialog builds its text at click time from the pseudonyms in mainFrame.traderData and
 * mainFrame.trusteeData, so it reflects whatever role data the frame holds at that moment.
 */
package kunde;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Hilfe-Menu
 */
public class Help extends JMenu implements ActionListener {
  private final JMenuItem infoItem   = new JMenuItem( "Verwendete Aktionen" );
  private final JMenuItem aboutItem  = new JMenuItem( "Über" );
  private MainFrame mainFrame = null;

  /** Konstruktor. Hier werden die Menu-Items in das Help-Menu
   * eingetragen. Ausserdem der ActionListener jedem Menüeintrag
   * verpasst. */
  public Help( MainFrame mainFrame ) {
    super();
    setText("Hilfe");
    add(infoItem);
    infoItem.addActionListener(this);
    add(aboutItem);
    aboutItem.addActionListener(this);
    this.mainFrame = mainFrame;
  }

  /**
   * ActionListener. */
  public void actionPerformed( ActionEvent e ) {
    // Sources are compared by reference; each item matches exactly one branch.
    Object source = e.getSource();
    if( source == infoItem )
      infoItemActionPerformed();
    if( source == aboutItem )
      aboutItemActionPerformed();
  }

  private void aboutItemActionPerformed () {
    String[] aboutText = {"Showcase, Kunde",
                          "(c) 2001-2002 Max Beispiel",
                          "Example University"};
    // showMessageDialog shows each element of the string array on its own line.
    JOptionPane.showMessageDialog( mainFrame, aboutText );
  }

  private void infoItemActionPerformed () {
    // The text is rebuilt on every click, so it picks up any change to the trader or trustee data
    // made since the last click.
    String[] infoText = {"Beispielanwendung für Identitätsmanager",
                         "SHOWCASE - Kunde",
                         " ",
                         "Folgende Aktionen werden ausgeführt:",
                         "+ Kataloganforderung in Rolle: "
                         + mainFrame.traderData.getPseudonym(),
                         "+ Bestellung in Rolle: "
                         + mainFrame.trusteeData.getPseudonym()};
    JOptionPane.showMessageDialog( mainFrame, infoText );
  }
}
