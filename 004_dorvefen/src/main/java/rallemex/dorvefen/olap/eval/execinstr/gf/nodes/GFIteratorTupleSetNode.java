package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.set.OlapIteratorTupleSet;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of an iterator set resolved from an identifier.
 */
public class GFIteratorTupleSetNode extends GFLiteralNode {
    /**
     * The set is kept with its own type so the dimensionality can be read without a cast.
     */
    private final OlapIteratorTupleSet set;

    public GFIteratorTupleSetNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapIteratorTupleSet set) {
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
