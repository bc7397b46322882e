package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

/**
 * A position of an axis in the tree of the cells: the cells below are at that position.
 */
public class OlapMdxDebugCellAxisNode extends OlapMdxDebugNode {
  private final String name;
  private final int pos;
  @Nullable
  private final OlapTuple tuple;

  /**
   * pos is the position along the axis called name; tuple may be null, and then getTuple returns
   * null rather than text.
   */
  public OlapMdxDebugCellAxisNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent, String name, int pos, @Nullable OlapTuple tuple) {
    super(collector, parent);
    this.name = name;
    this.pos = pos;
    this.tuple = tuple;
  }

  public int getPos() {
    return pos;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return name;
  }

  @Nullable
  @Override
  public String getTuple(OlapNameContext nameContext) {
    return tuple != null ? tuple.toStringForDebugger() : null;
  }
}
