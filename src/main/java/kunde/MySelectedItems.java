package kunde;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.JList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Speichert die ausgewählten Produkte intern.
 */
public class MySelectedItems extends JList implements MouseListener {

  /**
   * The order is kept as a linked list of ListObject from first to last; the JList only shows
   * strings derived from it by refreshList.
   */
  protected Node trader         = null;     // Trader-Blob
  protected Node catalogNumber  = null;     // GNumber
  protected ListObject first    = null;     // Verweis auf erstes Listenobjekt
  protected ListObject last     = null;     // Verweis auf letztes Listenobjekt
  private   int listIndex       = 0;
  /**
   * The sum is held in cents, e.g. 12.50 is stored as 1250.
   */
  protected long sum            = 0;        // Summe
  protected int lastSelectedIndex = -1;
  protected MainFrame mainFrame = null;     // Hält eine Referenz auf den MainFrame fest
  protected String[]  datas     = new String[0]; // Anzuzeigende Daten

  /**
   * Konstruktor.
   * @param mainFrame Vater-Fenster, das diese Liste beinhaltet. Das
   * wird zur Aktualisierung der Bestellsumme benötigt, wenn durch
   * Entfernen von Items in dieser Liste deren wert sich anderet.
   */
  public MySelectedItems( MainFrame mainFrame ) {
    super();
    setListData( datas );
    addMouseListener( this );
    this.mainFrame = mainFrame;
  }

  /**
   * Mit Klick auf einen Indexpunkt eines Elementes wird das Löschfeld
   * aktiviert. */
  public void mouseClicked ( MouseEvent e ) {
    // Every click, including one on an already selected row, runs the select-or-remove logic.
    itemSelected();
  }

  /**
   * Mouse Listener. */
  public void mouseEntered ( MouseEvent e ) {
  }

  /**
   * Mouse Listener. */
  public void mouseExited ( MouseEvent e ) {
  }

  /**
   * Mouse Listener. */
  public void mousePressed ( MouseEvent e ) {
  }

  /**
   * Mouse Listener. */
  public void mouseReleased ( MouseEvent e ) {
  }

  /**
   * Anzahl der Bestellungen
   * @return Anzahl der Bestellungen
   */
  public int getItemCount() {
    if ( first == null ) {
      return 0;
    }
    ListObject object  = first;
    int i = 1;    // Es gibt auf jeden fall ein Objekt
    // Counts by walking the whole list, so each call is linear in the list length.
    while ( null != (object = object.getNext()) )
      i++;
    return i;
  }

  /**
   * Liefert ausgewählten Eintrag der JList.
   * @return Ausgewählte Zeichenkette der JList.
   */
  public String getSelectedItem () {
    return (String)getSelectedValue();
  }

  /**
   * Aktualisiert Anzeige der Listenelemente bei Änderung.
   */
  private void refreshList() {
    // With an empty list, an empty array is set, then the loop below runs zero times and sets a
    // fresh empty array again.
    if ( first == null ) {
      datas = new String[0];
      setListData( datas );
    }
    ListObject object = first;
    datas = new String[getItemCount()];
    int i = 0;
    String title;
    while ( null != object ) {
      NodeList children = (object.getItem()).getChildNodes();
      title = "";
      for ( int n = 0; n < children.getLength(); n++ ) {
        // If several "Titel" children exist the last one wins; with none the title stays empty,
        // and a "Titel" without a text child throws NullPointerException.
        if (children.item(n).getNodeName().equals("Titel")) {
          title = children.item(n).getFirstChild().getNodeValue();
        }
      }
      datas[i] = object.getNumber() + " x " + title;
      object   = object.getNext();
      i++;
    }
    setListData( datas );
  }


  /**
   * Fügt der Liste einen Artikel hinzu. Ist das Bestellobjekt noch leer, wird es durch
   * das Anlegen des ersten Listenobjektes gefüllt.
   */
  protected void add( int catalogIndex, Node node, String title, int number ) {

    NodeList children = node.getChildNodes();
    String eprice = "";
    for (int n = 0; n < children.getLength(); n++) {
      if (children.item(n).getNodeName().equals("Preis")) {
        eprice = children.item(n).getFirstChild().getNodeValue();
      }
    }
    // Parse the price to a price readable by Float class
    String fprice = Trader.parsePrice( eprice );
    float floatPrice;
    try {
      floatPrice = Float.parseFloat( fprice );
    } catch ( NumberFormatException nfex ) {
      mainFrame.log( new Date(), "Preis nicht lesbar: " + eprice, "Abbruch" );
      return;
    }
    // The price goes to cents through float and is rounded, since e.g. 9.15f*100 lies just below 915.
    long price = Math.round( floatPrice * 100 );
    sum += price * number;
    // The cent sum is formatted with one decimal digit padded to two and a decimal comma, e.g.
    // 1250 becomes "12.5", then "12,50".
    String sumStr = new Float( (new Long( sum )).floatValue() / 100 ).toString();
    int ind = sumStr.indexOf(".");
    if ( sumStr.length() == ind+2 )
      sumStr += "0";
    sumStr = sumStr.replace( '.', ',' );
    mainFrame.setTotal( sumStr );

    // Wenn Katalogeintrag schon vorhanden, wird bloß Anzahl
    // erhöht, ansonsten wird neues Objekt erstellt
    ListObject tempObject = testOnCatalogItem( catalogIndex );
    if( tempObject == null ) {
      ListObject newObject = new ListObject( catalogIndex, node );
      newObject.addNumber( number );
      if ( first == null ) {
        first = newObject;
        last  = newObject;
      } else {
        last.setNext( newObject );
        last   = newObject;
      }
    } else {
      tempObject.addNumber( number );
    }

    mainFrame.setOrderEnabled( true );
    refreshList();
  }


  /** Gibt lastSelectedIndex zurück.
    * @return Letzter ausgewählter Index.
    */
  protected int getLastSelectedIndex () {
    return lastSelectedIndex;
  }


  /** liefert Bestellobjekt zurück. */
  protected Vector getOrder() {
    // The order is laid out as trader, catalog number, then alternating item node and Integer
    // count for each entry in list order.
    Vector bestell = new Vector();
    bestell.add( trader );
    bestell.add( catalogNumber );
    for ( ListObject object = first; object != null; object = object.getNext() ) {
      bestell.add( object.getItem() );
      bestell.add( new Integer( object.getNumber() ) );
    }
    return bestell;
  }


  /** Liefert Summe alles object's
    * @return Summe.
    */
  protected long getSum() {
    return  sum;
  }


  /** Sofern markiertes Element nicht bereits schon einmal ausgewählt,
    * wird es ins Eingabefenster gebracht, ansonten wird es entfernt.
    */
  protected void itemSelected () {
    if ( getSelectedIndex() == -1 ) {
      return;
    }
    // A second click on the same row removes it; a first click only marks it and presets the
    // quantity to 1.
    if ( getLastSelectedIndex() == getSelectedIndex() ) {
      mainFrame.removeActionPerformed(); // Aktion passiert löschen!!!
    } else {
      setLastSelectedIndex( getSelectedIndex() );
      mainFrame.setNumber( "" + 1 );
      mainFrame.setRemoveEnabled( true );
    }
  }


  /** Setzt Attribut lastSelectedIndex.
    * @param lastSelectedIndex Gewählte Listenposition (Listenelement).
    */
  protected void setLastSelectedIndex( int lastSelectedIndex ) {
    this.lastSelectedIndex = lastSelectedIndex;
  }


  /** Setzt Attribut sum auf null, z.B. zum Entleeren der Liste.
    */
  protected void resetSum() {
    sum = 0;
  }


  /** Setzt Bestellobjekt zurück.
    */
  protected void resetList() {
    // Clearing the list does not reset sum; resetSum must be called separately.
    first  =  null;
    last   =  null;
    refreshList();
  }


  /** Trägt Trader-Blob in Bestellobjekt ein.
    * @param trader Blob für Trader.
    */
  protected void setTrader( Node trader ) {
    this.trader = trader;
  }


  /** Trägt GNumber in Bestellobjekt ein.
    * @param catalogNumber Nummer des Katalogs zur eindeutigen
    * Identifizierung dessen Herkunft.
    */
  protected void setCatalogNumber( Node catalogNumber ) {
    this.catalogNumber = catalogNumber;
  }


  /** Reduziert die Anzahl eines Katalogeintrags an bestimmbarer
    * Position (<code>position</code>) um <code>number</code>.
    * Falls aktuelle Bestellmenge größer
    * als zu reduzierende ist, wird selbige reduziert, ansonsten entfernt.
    */
  protected void sub( int position, int number ) {
    ListObject previous = first;
    ListObject object = first;

    if ( position != 0 ) {
      // previous ends on the predecessor of the target; for position 0 both stay on first.
      for ( int i = 0; i < position; i++ ) {
        previous = object;
        object   = object.getNext();
      }
    }

    // user should not reduce over 0 items
    if ( object.getNumber()  < number ) {
      number = object.getNumber();
    }

    NodeList children = (object.getItem()).getChildNodes();
    String eprice = "";
    for ( int n = 0; n < children.getLength(); n++ ) {
      if ( children.item(n).getNodeName().equals("Preis") ) {
        eprice = children.item(n).getFirstChild().getNodeValue();
      }
    }
    // Parse the price to a price readable by Float class
    String sprice = Trader.parsePrice( eprice );
    float floatPrice;
    try {
      floatPrice = Float.parseFloat( sprice );
    } catch ( NumberFormatException nfex ) {
      // If the price cannot be parsed, nothing is removed and the sum is unchanged.
      return;
    }
    long price = Math.round( floatPrice * 100 );
    // The same rounding cent conversion as in add is used, so the sum returns to its earlier
    // value.
    sum = sum - price * number;
    String sumStr = new Float( (new Long( sum )).floatValue() / 100 ).toString();
    int ind = sumStr.indexOf(".");
    if ( sumStr.length() == ind+2 ) {
      sumStr += "0";
    }
    sumStr = sumStr.replace( '.', ',' );
    mainFrame.setTotal( sumStr );
    if ( number == object.getNumber() ) {
      // Unlinking covers four cases: the sole node, the head, the tail, which also moves last, and
      // a middle node.
      if ( first == last ) {
        first = null;
        last  = null;
        setLastSelectedIndex( -1 );
        mainFrame.setRemoveEnabled( false );
      } else if ( object == previous ) {
        first = object.getNext();
      } else if( object.getNext() == null ) {
        previous.setNext( null );
        last  = previous;
      } else {
        previous.setNext ( object.getNext() );
      }
      setLastSelectedIndex( -1 );
      mainFrame.setRemoveEnabled( false );
      if ( getItemCount() == 0 ) {
        mainFrame.setOrderEnabled( false );
      }
      refreshList();
    } else {
      object.subNumber( number );
      int index  = getSelectedIndex();
      refreshList();
      // After a partial reduction the selection is put back on the same row, so a further click
      // there removes it.
      setSelectedIndex( index );
    }
  }


  /** Prüft, ob Artikel bereits im Bestellobjekt vorhanden ist. */
  protected ListObject testOnCatalogItem( int catalogIndex ) {
    ListObject returnValue = null;
    if ( first == null ) {
      return returnValue;
    }
    ListObject object = first;
    // listIndex is left at the position of the match, or at the count when none is found.
    listIndex = 0;
    do {
      if ( object.getCatalogIndex()== catalogIndex ) {
        returnValue = object;
        // Setting object to null ends the loop at the first match, so the earliest node wins.
        object = null;
      } else {
        object = object.getNext();
        listIndex++;
      }
    } while ( object != null );

    return returnValue;
  }
}
