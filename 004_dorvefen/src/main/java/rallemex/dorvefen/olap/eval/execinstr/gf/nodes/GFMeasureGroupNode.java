package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of a measure group identifier.
 */
public class GFMeasureGroupNode extends GFLiteralNode {
    public GFMeasureGroupNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapMeasureGroup measureGroup) {
        super(markedForValueEvaluation, instr, measureGroup);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
