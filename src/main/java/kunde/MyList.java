package kunde;

import javax.swing.JList;

import org.w3c.dom.Node;

/**
 * Diese Liste nutzt nicht die ListModel-Klasse der Java-Toolkits. Die
 * Einträge sind einfache Zeichenketten. Sie enthält zusätzlich zu
 * den angezeigten Daten auch einen Array von Node. Das ermöglicht
 * schnellen Zugriff auf den Node, der zu einem Eintrag gehört.
 *
 * Diese Klasse ist
 * <strong>nicht</strong> threadsicher.
 */
public class MyList extends JList {

  /**
   * nodes and datas are parallel arrays: index i holds the node and the shown title of list row i.
   */
  protected Node[]    nodes;
  protected String[]  datas;
  /**
   * count is the next free slot, so add must be preceded by setArray with enough room.
   */
  protected int       count;
  protected boolean   initialized;
  protected int       lastSelectedItem;


  /** Konstruktor: setzt Attribute auf Startwerte. */
  public MyList() {
    super();
    count            = 0;
    nodes            = new Node[0];
    datas            = new String[0];
    initialized      = false;
    lastSelectedItem = -1;
  }

  /** Setzt Arrays auf mitgegebene Größe.
    * @param size Größe der Arrays.
    */
  public void setArray( int size ) {
    // setArray does not reset count; the caller must call setCount(0), or add writes past the new
    // arrays.
    initialized = true;
    nodes = new Node[size];
    datas = new String[size];
    // The new arrays start out all null, so the list shows null rows until add fills them.
    setListData( datas );
  }


  /** Hilfsmethode, um später auf inhaltsbezogenen Node zugreifen zu
    * können. Sie enthält zusätzlich noch die Eintragung ins Listen-Objekt
    * JList.
    * @param title Titel des jeweiligen Artikels.
    * @param node Node zur Identifizierung des Artikels. */
  public void add ( String title, Node node ) {
    // Adding beyond the size set by setArray throws ArrayIndexOutOfBoundsException.
    nodes[count] = node;
    datas[count] = title;
    ++count;
    // The whole array is handed to the JList again, so unfilled slots after count still show as
    // rows.
    setListData( datas );
  }

  /** Liefert den ausgwählten Eintrag (Titel).
    * @return Markierter Listeneintrag.
    */
  public String getSelectedItem () {
    // Returns null if nothing is selected.
    return (String)getSelectedValue();
  }

  /** Liefert Node an bestimmter Stelle (gleich dem Listeneintrag).
    * @param index Listenposition.
    * @return Node mit Informationen zum Listeneintrag.
    */
  public Node getNode ( int index ) {
    return nodes[index];
  }


  /** Liefert den Wert des Flags initialized zurück.
    * @return Wahrheitswert von initialized.
    */
  public boolean isInitialized() {
    return initialized;
  }


  /** Setzt den Wert des Attributs initialized.
    */
  public void setInitialized( boolean initialized ) {
    this.initialized = initialized;
  }

  /** Setzt den Wert des Attributs count.
    * @param count Zählindex.
    */
  public void setCount( int count ) {
    this.count = count;
  }


  /** Setzt den Wert des Attributs lastSelectedItem.
    * @param value Nummer des zuletzt ausgewählten Listeneintrags.
    */
  public void setLastSelectedItem( int value ) {
    lastSelectedItem = value;
  }


  /** Liefert die Nummer des zuletzt ausgewählten Listeneintrags.
    * @return Das Attribut lastSelectedItem.
    */
  public int getLastSelectedItem() {
    return lastSelectedItem;
  }

}
