package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of a dimension identifier; the dimension is converted as needed by its consumer.
 */
public class GFDimensionNode extends GFLiteralNode {
    public GFDimensionNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapDimension dimension) {
        super(markedForValueEvaluation, instr, dimension);
    }

    /**
     * A dimension is neither a tuple nor a set, so its dimensionality stays unknown until a
     * consumer converts it.
     */
    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
