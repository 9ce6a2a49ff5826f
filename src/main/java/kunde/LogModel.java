package kunde;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * Dieses Model wird erzeugt, um das Protokollieren zu ermöglichen.
 */

public class LogModel extends AbstractTableModel {
  /**
   * Spaltennamen.
   */
  private String[] names = { "Datum", "Aktion", "Ergänzung" };
  /**
   * Datenzeilen.
   */
  private Object[][] rows = new Object[0][];
  /**
   * Spaltenklassen.
   */
  private Class[] classes = new Class[] {
    Object.class,
    String.class,
    String.class
  };


  /**
   * Liefert Spaltennamen.
   * Implementierung der TableModel-Schnittstelle.
   */
  @Override
  public String getColumnName(int column) {
    // A column index outside 0..2 throws ArrayIndexOutOfBoundsException.
    return names[column];
  }


  /**
   * Liefert Spaltenklassen.
   * Implementierung der TableModel-Schnittstelle.
   */
  @Override
  public Class getColumnClass(int column) {
    return classes[column];
  }


  /**
   * Verhindert Bearbeiten der Tabelle.
   * Implementierung der TableModel-Schnittstelle.
   */
  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }


  /**
   * Liefert Spaltenanzahl.
   * Implementierung der TableModel-Schnittstelle.
   */
  @Override
  public int getColumnCount() {
    return names.length;
  }


  /** Liefert Zeilenanzahl.
    * Implementierung der TableModel-Schnittstelle.
    */
  @Override
  public int getRowCount() {
    return rows.length;
  }


  /**
   * Verhindert Bearbeiten der Tabelle.
   * Implementierung der TableModel-Schnittstelle.
   */
  @Override
  public void setValueAt(Object value, int row, int column) {
  }


  /**
   *  Liefert Wert einer Zelle.
   *  Implementierung der TableModel-Schnittstelle.
   */
  @Override
  public Object getValueAt(int row, int column) {
    return rows[row][column];
  }


  /**
   * Vermerkt Logeintrag in Tabelle.
   */
  public void log( Date date, String event, String addition) {
    // The new row is put at index 0 and the old rows shift down by one, e.g. three rows become
    // four, with the former row 0 now at 1.
    Object[][] newRows = new Object[rows.length+1][];
    Object[] row = new Object[names.length];
    System.arraycopy(rows, 0, newRows, 1, rows.length);
    newRows[0] = row;

    row[0] = date;
    row[1] = event;
    row[2] = addition;

    rows = newRows;
    // A full data-changed event is fired, although only one row was inserted.
    fireTableDataChanged();
  }

}
