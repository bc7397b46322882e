package rallemex.dorvefen.olap.entity.result;

import rallemex.common.exception.ICdException;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;

import org.jetbrains.annotations.Nullable;

/**
 * The result of either a single statement or a script, with the error that stopped it if any.
 */
public class OlapResStatementDataSetWrapper {
  @Nullable
  private final OlapResStatementDataSet<?> statement;
  @Nullable
  private final OlapResScriptDataSet script;

  /**
   * A bare null argument is ambiguous between the two constructors; a typed null gives a wrapper
   * without result.
   */
  public OlapResStatementDataSetWrapper(@Nullable OlapResStatementDataSet<?> statement) {
    this.statement = statement;
    this.script = null;
  }

  public OlapResStatementDataSetWrapper(@Nullable OlapResScriptDataSet script) {
    this.statement = null;
    this.script = script;
  }

  /**
   * False when nothing was produced (e.g. a compilation without immediate result).
   */
  public boolean hasResult() {
    return statement != null || script != null;
  }

  /**
   * Null for a script result.
   */
  @Nullable
  public OlapResStatementDataSet getStatement() {
    return statement;
  }

  /**
   * Null for a statement result.
   */
  @Nullable
  public OlapResScriptDataSet getScript() {
    return script;
  }

  /**
   * The error of the statement or of the script; null when successful.
   */
  @Nullable
  public ICdException getException() {
    if (statement != null) {
      // At most one of the two fields is set, so a statement is checked first and the script only
      // when there is no statement.
      return statement.isError() ? statement.getException() : null;
    }
    return script != null && script.isError() ? script.getError() : null;
  }
}
