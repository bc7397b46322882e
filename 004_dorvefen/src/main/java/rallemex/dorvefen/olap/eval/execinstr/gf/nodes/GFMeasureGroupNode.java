package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.OlapMeasureGroup;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of a measure group identifier.
 */
public class GFMeasureGroupNode extends GFLiteralNode {
    public GFMeasureGroupNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapMeasureGroup measureGroup) {
        super(markedForValueEvaluation, instr, measureGroup);
    }

    /**
     * A measure group is neither a tuple nor a set, so its dimensionality is unknown (null).
     */
    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
