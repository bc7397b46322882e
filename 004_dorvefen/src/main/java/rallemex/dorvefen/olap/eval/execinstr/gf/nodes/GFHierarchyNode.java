package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of a hierarchy identifier.
 */
public class GFHierarchyNode extends GFLiteralNode {
    public GFHierarchyNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapHierarchy hierarchy) {
        super(markedForValueEvaluation, instr, hierarchy);
    }

    /**
     * A hierarchy is neither a tuple nor a set, so its dimensionality is unknown (null).
     */
    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
