package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of the empty (cell) value identifier.
 */
public class GFEmptyEntityNode extends GFLiteralNode {
    public GFEmptyEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr) {
        super(markedForValueEvaluation, instr, OlapEmptyEntity.INSTANCE);
    }

}
