package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of the MDX null identifier.
 */
public class GFNullEntityNode extends GFLiteralNode {
    public GFNullEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr) {
        super(markedForValueEvaluation, instr, OlapNullEntity.INSTANCE);
    }

}
