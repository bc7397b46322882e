package rallemex.dorvefen.olap.entity.result.script;

/**
 * What a statement of a script did, as reported to the user (e.g. "create set", "[MySet]").
 */
public class OlapResScriptInfo {
  private final String type;
  private final String details;

  public OlapResScriptInfo(String type, String details) {
    this.type = type;
    this.details = details;
  }

  public String getType() {
    return type;
  }

  public String getDetails() {
    return details;
  }

  /**
   * The type and the details, as table cells.
   */
  public String[] infos() {
    // Type first, then details; a new array on each call, so callers may change it.
    return new String[]{type, details};
  }

  @Override
  public String toString() {
    return type + " : " + details;
  }
}
