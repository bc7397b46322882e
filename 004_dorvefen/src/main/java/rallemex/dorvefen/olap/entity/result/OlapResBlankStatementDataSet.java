package rallemex.dorvefen.olap.entity.result;

/**
 * Result of a statement without data (CREATE SET, BEGIN/COMMIT TRANSACTION ...).
 */
public abstract class OlapResBlankStatementDataSet extends OlapResStatementDataSet<Object> {
  protected OlapResBlankStatementDataSet(String schemaName, String mdx) {
    super(schemaName, mdx);
  }

  @Override
  public boolean isBlank() {
    // Every statement result without data reports blank, and "blank" as kind.
    return true;
  }

  @Override
  public String getKind() {
    return "blank";
  }

  @Override
  public String toString() {
    return "BLANK-RESULT";
  }
}
