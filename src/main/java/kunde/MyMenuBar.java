package kunde;

import javax.swing.JMenuBar;

/**
 * Die Menüs werden hier zusammengefaßt.
 */

public class MyMenuBar extends JMenuBar {

  /** Konstruktor. fügt die Menüs in die MenuBar ein. */
  public MyMenuBar( MainFrame mainFrame ) {
    super();
    // The menus appear left to right in this order, each given the same frame.
    add( new Customer( mainFrame ) );
    add( new Trader( mainFrame ) );
    add( new Trustee( mainFrame ) );
    add( new Help( mainFrame ) );
  }

}
