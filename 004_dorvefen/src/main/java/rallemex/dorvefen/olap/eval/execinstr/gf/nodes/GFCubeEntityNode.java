package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of a cube identifier.
 */
public class GFCubeEntityNode extends GFLiteralNode {
    public GFCubeEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapCubeEntity cube) {
        super(markedForValueEvaluation, instr, cube);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
