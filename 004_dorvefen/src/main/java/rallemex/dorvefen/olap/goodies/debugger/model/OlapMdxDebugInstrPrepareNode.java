package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

/**
 * The preparation of an instruction.
 */
public class OlapMdxDebugInstrPrepareNode extends OlapMdxDebugNode {
  private final OlapInstr instr;
  @Nullable
  private OlapPreparedInstr result;
  @Nullable
  private RuntimeException error;

  public OlapMdxDebugInstrPrepareNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, OlapInstr instr) {
    super(collector, parent);
    this.instr = instr;
  }

  /**
   * Identity comparison: only this very instruction matches.
   */
  public boolean matchInstr(OlapInstr instr) {
    return this.instr == instr;
  }

  public void addResult(OlapPreparedInstr result) {
    this.result = result;
  }

  public void addError(RuntimeException error) {
    this.error = error;
  }

  /**
   * A copy of this node (same instruction and result) without parent nor children, to hold the
   * nodes evaluated on demand from this preparation.
   */
  public OlapMdxDebugNode forkForOnDemandFix() {
    // The fork has a null parent and copies the start and end times, the result and the error, so
    // it shows the same outcome and timing as this node.
    OlapMdxDebugInstrPrepareNode fork = new OlapMdxDebugInstrPrepareNode(collector, null, instr);
    fork.startTime = startTime;
    fork.endTime = endTime;
    fork.result = result;
    fork.error = error;
    return fork;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return instr.toStringForDebugger();
  }

  @Override
  protected Range doGetRange() {
    OlapInstrLocationRange range = instr.getLocationRange();
    return range == null ? null : new Range(range.mdxHash(), range.from(), range.to(), range.lineNumber());
  }

  /**
   * A preparation has no return type to show: it is empty unless an error was recorded.
   */
  @Override
  public String getReturnType() {
    return error != null ? asReturnType(error) : "";
  }

  /**
   * Without an error, the prepared instruction's debugger text is shown, or "<null>" if addResult
   * was never called.
   */
  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    return error != null ? asReturnValue(error) : (result != null ? result.toStringForDebugger() : "<null>");
  }
}
