package rallemex.dorvefen.olap.goodies.debugger.model;

public class OlapMdxDebugFactSetTupleIterationNode {
}
