package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of a hierarchy identifier.
 */
public class GFHierarchyNode extends GFLiteralNode {
    public GFHierarchyNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapHierarchy hierarchy) {
        super(markedForValueEvaluation, instr, hierarchy);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
