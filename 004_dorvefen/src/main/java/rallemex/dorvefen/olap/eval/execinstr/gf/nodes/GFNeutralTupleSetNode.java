package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.set.OlapNeutralTupleSet;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of the neutral set (the set matching every tuple).
 */
public class GFNeutralTupleSetNode extends GFLiteralNode {
    public GFNeutralTupleSetNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr) {
        super(markedForValueEvaluation, instr, OlapNeutralTupleSet.INSTANCE);
    }

    /**
     * The neutral set matches every tuple and is bound to no hierarchy, so its dimensionality
     * stays unknown.
     */
    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
