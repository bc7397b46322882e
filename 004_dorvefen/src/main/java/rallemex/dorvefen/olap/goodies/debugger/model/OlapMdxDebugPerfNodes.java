/*
 * Container node titled "Perf (aprox.)" with zero start and end times; setRoot attaches it under
 * the given root only if it already has children, so that call never adds an empty container.
 */
package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugPerfNodes extends OlapMdxDebugNode {
  public OlapMdxDebugPerfNodes(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent) {
    super(collector, parent, 0, 0);
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "Perf (aprox.)";
  }

  public void setRoot(OlapMdxDebugNode myRoot) {
    if (getChildrenCount() > 0) {
      this.parent = myRoot;
      this.parent.addChild(this);
    }
  }

}
