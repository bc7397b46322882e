package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of a list set resolved from an identifier (e.g. a static named set).
 */
public class GFListTupleSetNode extends GFLiteralNode {
    private final OlapListTupleSet set;

    public GFListTupleSetNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapListTupleSet set) {
        super(markedForValueEvaluation, instr, set);
        this.set = set;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return set.getTupleDimensionality();
    }
}
