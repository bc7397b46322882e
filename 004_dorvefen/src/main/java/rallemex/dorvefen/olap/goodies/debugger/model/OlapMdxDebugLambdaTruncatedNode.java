package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;


import org.jetbrains.annotations.Nullable;

/**
 * Marks where the debugger stopped listening (e.g. the other iterations of a lambda).
 */
public class OlapMdxDebugLambdaTruncatedNode extends OlapMdxDebugNode {

  public OlapMdxDebugLambdaTruncatedNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    // Shown in place of the evaluations that were not recorded.
    return "...";
  }
}
