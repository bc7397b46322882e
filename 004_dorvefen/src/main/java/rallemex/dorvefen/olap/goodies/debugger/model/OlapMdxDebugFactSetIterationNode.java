/*
 * A debug tree node that only adds a fixed title, "Iteration {...}", to the base node; collector
 * and parent go straight to the base constructor.
 */
package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugFactSetIterationNode extends OlapMdxDebugNode {
    public OlapMdxDebugFactSetIterationNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent) {
        super(collector, parent);
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Iteration {...}";
    }
}
