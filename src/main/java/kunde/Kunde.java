/*
 * Starts the customer client: it reads the command line into a mode flag and an identity name,
 * then builds the properties either with fixed RMI settings or from the local configuration. The
 * chosen name goes into the certificate subject CN. The frame is centred and disabled while a
 * small splash window covers the long init call, then it is enabled again. Log entries mark the
 * start and end of that initialisation.
 */
package kunde;

import idman.util.Configuration;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.Date;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Hauptklasse des Kunden. Parst die Kommandozeile und startet
 * den Identity Manager im Local- oder Remotemodus.
 */


public class Kunde {

  /**
   * System-Startup
   *
   * @param args the command line arguments:
   *         <li>   -rmi    : use RMI</li>
   *         <li>   -name   : taken identity</li>
   */
  public static void main (String args[]) throws Exception {

    String[] parameter = parseArgs(args);
    // parameter[0] is always "true" or "false", and parameter[1] holds the name, which defaults to
    // "Alice".
    boolean useRMI = "true".equals(parameter[0]);
    MainFrame mainFrame = null;
    Properties imProperties = null;

    if ( useRMI ) {
      imProperties = new Properties();
      imProperties.setProperty("rmi.registry", "localhost");
      imProperties.setProperty("rmi.usessl", "false");
      imProperties.setProperty("mngt.certificate.subjectCN", parameter[1]);
      mainFrame = new MainFrameRMI(imProperties);
    } else {
      imProperties = Configuration.getSettings();
      imProperties.setProperty("mngt.certificate.subjectCN", parameter[1]);
      mainFrame = new MainFrame(imProperties);
      try {
        new ClientCustomer(null);
      } catch ( NullPointerException npe ) {
        // ohne Identity Manager (Local-Test) erwartet
      }
    }

    // Stelle Fenster zentriert aus
    mainFrame.setEnabled( false );
    // Centres the frame on the screen; e.g. a 1024-pixel-wide screen and a 400-pixel-wide frame
    // give x = (1024-400)/2 = 312.
    Dimension dim = mainFrame.getToolkit().getScreenSize();
    Dimension size = mainFrame.getSize();
    mainFrame.setLocation( (dim.width - size.width) / 2,
                           (dim.height - size.height) / 2);
    mainFrame.setVisible( true );

    // Zeige Infofenster zum Zugriff auf Identity Manager an
    JWindow infoWin = new JWindow( mainFrame );
    Insets ins = mainFrame.getInsets();
    Point loc = mainFrame.getLocation();
    // Centres the 300x200 splash over the frame's content area, without its insets; e.g. width 800
    // with insets of 4 on each side gives x = (800-8-300)/2 + 4 + loc.x = 250 + loc.x.
    infoWin.setBounds( (size.width - ins.left - ins.right - 300)/2
                       + ins.left + loc.x,
                       (size.height - ins.top - ins.bottom - 200)/2
                       + ins.top + loc.y,
                       300, 200 );
    // With no layout manager, the labels' own setBounds values place them.
    infoWin.getContentPane().setLayout( null );
    JLabel infoLabel1 = new JLabel( "Initialisierung läuft ..." );
    infoLabel1.setHorizontalAlignment( JLabel.CENTER );
    infoLabel1.setBounds( 0, 70, 300, 15 );
    JLabel infoLabel2 = new JLabel( "Bitte etwas Geduld !");
    infoLabel2.setHorizontalAlignment( JLabel.CENTER );
    infoLabel2.setBounds( 0, 120, 300, 15 );
    infoWin.getContentPane().add( infoLabel1 );
    infoWin.getContentPane().add( infoLabel2 );
    infoWin.show();

    // Initialisiere und lösche Infofenster
    mainFrame.log(new Date(), "Initialisiere...", "");
    // init runs on the calling thread while the splash is visible; if it throws, the exception
    // leaves main before dispose, and the frame stays disabled.
    mainFrame.init(imProperties);
    infoWin.dispose();

    // Schalte Fenster wieder an und verabschiede
    mainFrame.setEnabled( true );
    mainFrame.log(new Date(), "Initialisierung abgeschlossen", "Fertig");
  }

  private static String[] parseArgs(String[] args) {
    String[] parameter = new String[2];
    parameter[0] = "false";
    parameter[1] = "Alice";
    // "-name" consumes the next argument as its value. An unknown argument, or "-name" with no
    // value, calls usage, which exits with status 0. For example, ["-name","Bob","-rmi"] yields
    // {"true","Bob"}.
    for (int i = 0; i < args.length; i++) {
      if ("-rmi".equals(args[i])) {
        parameter[0] = "true";
      } else if ("-name".equals(args[i])) {
        i++;
        if (i == args.length) {
          usage();
        } else {
          parameter[1] = args[i];
        }
      } else {
        usage();
      }
    }
    return parameter;
  }

  private static void usage() {
    System.err.println("Usage:  [-name <name>] [-rmi]");
    System.err.println("Default: -name Alice");
    System.exit(0);
  }
}
