package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of the neutral set (the set matching every tuple).
 */
public class GFNeutralTupleSetNode extends GFLiteralNode {
    public GFNeutralTupleSetNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr) {
        super(markedForValueEvaluation, instr, OlapNeutralTupleSet.INSTANCE);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
