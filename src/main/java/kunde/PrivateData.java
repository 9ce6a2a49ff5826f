package kunde;

/**
 * Enthält Account-Daten des aktuellen Clients.
 */
public class PrivateData {

  /**
   * An immutable record; Customer replaces the whole object rather than changing fields.
   */
  private int    portNumber  = 0;
  private String pseudonym   = null;
  private String password    = null;

  /**
   * Konstruktor, der den Datensatz vollständig von außen
   * bekommt.
   */
  public PrivateData ( int portNumber,
                       String pseudonym,
                       String password ) {
    this.portNumber  = portNumber;
    this.pseudonym   = pseudonym;
    this.password    = password;
  }


  /**
   * Liefert die Port-Number zurück.
   *
   * @return Portnummer.
   */
  protected int getPortNumber () {
    return portNumber;
  }


  /**
   * Liefert das Pseudonym zurück.
   *
   * @return Pseudonym.
   */
  protected String getPseudonym () {
    return pseudonym;
  }


  /**
   * Liefert das Passwort zurück.
   *
   * @return Passwort.
   */
  protected String getPassword () {
    return password;
  }
}
