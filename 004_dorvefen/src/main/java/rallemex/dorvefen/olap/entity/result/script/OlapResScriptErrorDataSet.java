package rallemex.dorvefen.olap.entity.result.script;

import rallemex.common.exception.ICdException;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a script that could not be compiled or executed.
 */
public class OlapResScriptErrorDataSet extends OlapResScriptDataSet {
  private final ICdException error;

  public OlapResScriptErrorDataSet(String name, @Nullable String schemaName, ICdException error) {
    super(name, schemaName);
    this.error = error;
  }

  @Override
  public boolean isError() {
    return true;
  }

  @Override
  public ICdException getError() {
    return error;
  }

  @Override
  public List<OlapResStatementDataSet> getStatementResults() {
    // An error result carries no statement results, so isEmpty() is always true for it.
    return Collections.emptyList();
  }
}
