package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;


import org.jetbrains.annotations.Nullable;

/**
 * The evaluation of the body of a declared function.
 */
public class OlapMdxDebugFunctionBodyEvaluationNode extends OlapMdxDebugNode {

  public OlapMdxDebugFunctionBodyEvaluationNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  /**
   * Fixed title, the same for every declared function; the function is not named here.
   */
  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "Body";
  }
}
