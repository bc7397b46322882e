package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of a dimension identifier; the dimension is converted as needed by its consumer.
 */
public class GFDimensionNode extends GFLiteralNode {
    public GFDimensionNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapDimension dimension) {
        super(markedForValueEvaluation, instr, dimension);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
