package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of a list set resolved from an identifier (e.g. a static named set).
 */
public class GFListTupleSetNode extends GFLiteralNode {
    /**
     * The set is kept with its own type so the dimensionality can be read without a cast.
     */
    private final OlapListTupleSet set;

    public GFListTupleSetNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapListTupleSet set) {
        super(markedForValueEvaluation, instr, set);
        this.set = set;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        // The dimensionality is that of the resolved set.
        return set.getTupleDimensionality();
    }
}
