package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;

/**
 * Node of a string resolved from an identifier.
 */
public class GFStringNode extends GFLiteralNode {
    /**
     * Adds nothing to the literal node; the value is the string the identifier was resolved to.
     */
    public GFStringNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapStringEntity value) {
        super(markedForValueEvaluation, instr, value);
    }

}
