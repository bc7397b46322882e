/*
 * Debug node for an MDX WITH clause, titled "With"; when it ends, it orders its children by where
 * their ranges start in the MDX text.
 */
package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugWithNode extends OlapMdxDebugNode {
  public OlapMdxDebugWithNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    super(collector, parent);
  }

  @Override
  public boolean isWith() {
    return true;
  }

  /**
   * Children are compared by range start: from 40 against from 12 puts the second first. A child
   * with no range compares equal to every other child, and since Collections.sort is stable, it
   * keeps its recorded place relative to the others.
   */
  @Override
  public void onEnd() {
    super.onEnd();
    sortChildren(new Comparator<OlapMdxDebugNode>() {
      @Override
      public int compare(OlapMdxDebugNode o1, OlapMdxDebugNode o2) {
        Range left = o1.getRange();
        Range right = o2.getRange();
        if (left == null || right == null) {
          return 0;
        }
        return left.from - right.from;
      }
    });
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "With";
  }

}
