package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;


import org.jetbrains.annotations.Nullable;

/**
 * Groups the nodes evaluated on demand (e.g. lazy sets), out of the tree of their caller.
 */
public class OlapMdxDebugOnDemandNodes extends OlapMdxDebugNode {

  public OlapMdxDebugOnDemandNodes(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    // Fixed title for the group, whatever nodes it holds.
    return "On Demand";
  }
}
