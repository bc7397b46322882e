package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.OlapNullEntity;

/**
 * Node of the MDX null identifier.
 */
public class GFNullEntityNode extends GFLiteralNode {
    public GFNullEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr) {
        // This node always holds the shared MDX null instance.
        super(markedForValueEvaluation, instr, OlapNullEntity.INSTANCE);
    }

}
