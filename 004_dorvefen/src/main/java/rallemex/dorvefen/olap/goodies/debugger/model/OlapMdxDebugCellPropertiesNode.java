package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;


import org.jetbrains.annotations.Nullable;

/**
 * The evaluation of the properties of a cell (removed once done).
 */
public class OlapMdxDebugCellPropertiesNode extends OlapMdxDebugNode {

  public OlapMdxDebugCellPropertiesNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  /**
   * Fixed text, the same for every cell.
   */
  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "Cell Properties";
  }
}
