package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;


import org.jetbrains.annotations.Nullable;

/**
 * Groups the preparation of the instructions of the axes.
 */
public class OlapMdxDebugPreparedNodes extends OlapMdxDebugNode {

  public OlapMdxDebugPreparedNodes(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    // Fixed title; it does not depend on the name context.
    return "Prepared";
  }
}
