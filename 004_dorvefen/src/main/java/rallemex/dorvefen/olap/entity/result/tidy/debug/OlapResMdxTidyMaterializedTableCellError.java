package rallemex.dorvefen.olap.entity.result.tidy.debug;

/**
 * The first cell error of a materialized MDX tidy table (serialized with the table).
 */
public class OlapResMdxTidyMaterializedTableCellError {
  /**
   * -1 when the error is tied to no known cell, as for the cell error of a materialized MDX table.
   */
  private final int ordinal;
  private final String code;
  private final String message;

  public OlapResMdxTidyMaterializedTableCellError(int ordinal, String code, String message) {
    this.ordinal = ordinal;
    this.code = code;
    this.message = message;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
