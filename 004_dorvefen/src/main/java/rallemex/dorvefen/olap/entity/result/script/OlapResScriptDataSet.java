package rallemex.dorvefen.olap.entity.result.script;

import rallemex.common.exception.ICdException;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Result of an MDX script: either the results of its statements or the error that stopped it.
 */
public abstract class OlapResScriptDataSet {
  private final String name;
  @Nullable
  private final String schemaName;

  protected OlapResScriptDataSet(String name, @Nullable String schemaName) {
    this.name = name;
    this.schemaName = schemaName;
  }

  public String getName() {
    return name;
  }

  @Nullable
  public String getSchemaName() {
    return schemaName;
  }

  public abstract boolean isError();

  @Nullable
  public abstract ICdException getError();

  public abstract List<OlapResStatementDataSet> getStatementResults();

  public boolean isEmpty() {
    // True for every error result, whose list is empty, and for a regular script with no statement
    // results yet.
    return getStatementResults().isEmpty();
  }
}
