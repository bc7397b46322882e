package rallemex.dorvefen.olap.entity.result.script;

import rallemex.common.exception.ICdException;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a script whose statements were all executed (some statements may have failed).
 */
public class OlapResScriptRegularDataSet extends OlapResScriptDataSet {
  private final List<OlapResStatementDataSet> statementResults = new ArrayList<>();

  public OlapResScriptRegularDataSet(String name, @Nullable String schemaName) {
    super(name, schemaName);
  }

  public void addStatementResult(OlapResStatementDataSet result) {
    // Kept in the order added; null and duplicates are not rejected.
    statementResults.add(result);
  }

  @Override
  public boolean isError() {
    return false;
  }

  @Override
  @Nullable
  public ICdException getError() {
    return null;
  }

  @Override
  public List<OlapResStatementDataSet> getStatementResults() {
    // A read-only view: later additions show through it, but callers cannot change the list.
    return Collections.unmodifiableList(statementResults);
  }
}
