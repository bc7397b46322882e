package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.result.OlapEvalResultCellValue;
import rallemex.dorvefen.olap.eval.result.OlapEvalResultSi;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

/**
 * The evaluation of the value of a cell; replaced by a cell node once the cell is created.
 */
public class OlapMdxDebugCellValueNode extends OlapMdxDebugNode {
  private final OlapEvalResultSi Si;
  private final OlapTuple[] cellTuples;
  private final OlapTuple tuple;
  @Nullable
  private OlapEvalResultCellValue cellValue;

  public OlapMdxDebugCellValueNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, OlapEvalResultSi Si, OlapTuple[] cellTuples, OlapTuple tuple) {
    super(collector, parent);
    this.Si = Si;
    this.cellTuples = cellTuples;
    this.tuple = tuple;
  }

  public OlapEvalResultSi getSi() {
    return Si;
  }

  public OlapTuple[] getCellTuples() {
    return cellTuples;
  }

  public OlapTuple getTuple() {
    return tuple;
  }

  /**
   * Replaces any value set before; until the first call, getCellValue returns null and
   * getReturnValue returns an empty string.
   */
  public void addCellValue(OlapEvalResultCellValue cellValue) {
    this.cellValue = cellValue;
  }

  @Nullable
  public OlapEvalResultCellValue getCellValue() {
    return cellValue;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    // Si is printed through its own toString, not as an int array as in the cell node.
    return "Cell " + Si;
  }

  @Nullable
  @Override
  public String getTuple(OlapNameContext nameContext) {
    return tuple.toStringForDebugger();
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    return cellValue != null ? asReturnValue(nameContext, cellValue.getValue()) : "";
  }
}
