package rallemex.dorvefen.olap.entity;

/**
 * Sub type of an entity as reported to the reporting clients.
 */
public enum OlapEntitySubType {
  /**
   * The short names are the codes sent to clients, so they must stay distinct.
   */
  REGULAR("r"),
  CALCULATED("c");

  private final String shortName;

  OlapEntitySubType(String shortName) {
    this.shortName = shortName;
  }

  public String getShortName() {
    return shortName;
  }
}
