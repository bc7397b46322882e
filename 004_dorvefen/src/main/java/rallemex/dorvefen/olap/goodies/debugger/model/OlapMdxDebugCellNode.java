package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of the result, with the evaluation of its value below it.
 */
public class OlapMdxDebugCellNode extends OlapMdxDebugNode {
  private final int[] Si;
  private final OlapTuple[] cellTuples;
  private final OlapTuple tuple;
  private final OlapResCell cell;

  public OlapMdxDebugCellNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, long startTime, long endTime,
                              int[] Si, OlapTuple[] cellTuples, OlapTuple tuple, @Nullable List<OlapMember> defaultMembers,
                              OlapResCell cell) {
    // The start and end times come from the caller; defaultMembers may be null.
    super(collector, parent, defaultMembers, startTime, endTime);
    this.Si = Si;
    this.cellTuples = cellTuples;
    this.tuple = tuple;
    this.cell = cell;
  }

  public OlapResCell getCell() {
    return cell;
  }

  public OlapTuple[] getCellTuples() {
    return cellTuples;
  }

  /**
   * Joins the cell ordinal and the Si array, e.g. ordinal 5 with Si {0, 2} gives "Cell 5 [0, 2]".
   */
  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "Cell " + cell.getOrdinal() + " " + Arrays.toString(Si);
  }

  @Nullable
  @Override
  public String getTuple(OlapNameContext nameContext) {
    return tuple.toStringForDebugger();
  }

  /**
   * An error on the cell wins over its value; otherwise only request property 0 is shown, whatever
   * other properties the cell holds.
   */
  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    return cell.isOnError() ? asReturnValue(cell.getException()) : asReturnValue(nameContext, cell.getRequestPropertyValue(0));
  }
}
