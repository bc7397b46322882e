package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Node of a string resolved from an identifier.
 */
public class GFStringNode extends GFLiteralNode {
    public GFStringNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapStringEntity value) {
        super(markedForValueEvaluation, instr, value);
    }

}
