package kunde;

import org.w3c.dom.Node;

/**
 * Objekte halten geordnete und bepreiste Katalog-Einträge.
 *
 */
public class ListObject {

  /**
   * Singly linked node of the order: one catalog entry with its quantity; catalogIndex is the key
   * for finding duplicates.
   */
  private int catalogIndex = 0;
  private int number       = 0;
  private Node item     = null;
  private ListObject next = null;

  /**
   * Creates an empty node with index 0, no item and count 0.
   */
  protected ListObject() {}

  protected ListObject( int aCatalogIndex, Node aNode ) {
    catalogIndex = aCatalogIndex;
    item        = aNode;
    next        = null;
    number      = 0;
  }

  // Erhöht die Anzahl um number
  protected void addNumber( int number ) {
    // No upper bound is applied, so a very large total can overflow int.
    this.number += number;
  }

  // Liefert den Index des Katalogs
  protected int getCatalogIndex() {
    return catalogIndex;
  }

  // Liefert den Node
  protected Node getItem() {
    return item;
  }

  // Liefer Verweis auf folge-Objekt
  protected ListObject getNext() {
    return next;
  }

  // Liefert die Anzahl
  protected int getNumber() {
    return number;
  }

  // Setzt Katalog-Index
  protected void setCatalogIndex( int index ) {
    this.catalogIndex = index;
  }

  // Setze Knoten
  protected void setItem( Node aNode ) {
    item = aNode;
  }

  /// Schreibt den next-Verweis um
  protected void setNext( ListObject aObject ) {
    next = aObject;
  }

  // Verringert die Anzahl um number, nicht unter 0
  protected void subNumber( int number ) {
    // Removing more than is held clamps the count to 0 and does not remove the node; the caller
    // must unlink it.
    this.number -= number;
    if ( this.number < 0 )
      this.number = 0;
  }
}
