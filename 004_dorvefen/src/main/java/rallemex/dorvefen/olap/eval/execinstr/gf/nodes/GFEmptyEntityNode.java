package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;

/**
 * Node of the empty (cell) value identifier.
 */
public class GFEmptyEntityNode extends GFLiteralNode {
    public GFEmptyEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr) {
        // This node always holds the shared empty entity instance.
        super(markedForValueEvaluation, instr, OlapEmptyEntity.INSTANCE);
    }

}
