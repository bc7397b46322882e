package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

/**
 * The execution of a prepared instruction.
 */
public class OlapMdxDebugPreparedInstrNode extends OlapMdxDebugNode {
  private final OlapPreparedInstr instr;
  @Nullable
  private OlapEntity result;
  @Nullable
  private RuntimeException error;

  public OlapMdxDebugPreparedInstrNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, OlapPreparedInstr instr) {
    super(collector, parent);
    this.instr = instr;
  }

  /**
   * Identity comparison: only this very instruction matches.
   */
  public boolean matchInstr(OlapPreparedInstr instr) {
    return this.instr == instr;
  }

  public void addResult(OlapEntity result) {
    this.result = result;
  }

  public void addError(RuntimeException error) {
    this.error = error;
  }

  /**
   * Simple class name only, without the package.
   */
  public String getInstrClassName() {
    return instr.getClass().getSimpleName();
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return instr.toStringForDebugger();
  }

  @Override
  protected Range doGetRange() {
    // Null when the prepared instruction has no location range, so the node then has no source
    // range.
    OlapInstrLocationRange range = instr.getLocationRange();
    return range == null ? null : new Range(range.mdxHash(), range.from(), range.to(), range.lineNumber());
  }

  @Override
  public String getReturnType() {
    // An error recorded with addError takes precedence over the result.
    return error != null ? asReturnType(error) : asReturnType(result);
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    return error != null ? asReturnValue(error) : asReturnValue(nameContext, result);
  }
}
