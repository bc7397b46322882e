package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;


import org.jetbrains.annotations.Nullable;

/**
 * The evaluation of the axes of a SELECT.
 */
public class OlapMdxDebugAxesNode extends OlapMdxDebugNode {

  public OlapMdxDebugAxesNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  /**
   * Always true here, so callers can test isAxes on a node instead of checking its class.
   */
  @Override
  public boolean isAxes() {
    return true;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "Axes";
  }
}
