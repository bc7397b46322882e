package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of an iterator set resolved from an identifier.
 */
public class GFIteratorTupleSetNode extends GFLiteralNode {
    private final OlapIteratorTupleSet set;

    public GFIteratorTupleSetNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapIteratorTupleSet set) {
        super(markedForValueEvaluation, instr, set);
        this.set = set;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return set.getTupleDimensionality();
    }
}
