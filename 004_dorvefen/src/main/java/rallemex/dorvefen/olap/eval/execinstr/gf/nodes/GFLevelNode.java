package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of a level identifier.
 */
public class GFLevelNode extends GFLiteralNode {
    public GFLevelNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapLevel level) {
        super(markedForValueEvaluation, instr, level);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
