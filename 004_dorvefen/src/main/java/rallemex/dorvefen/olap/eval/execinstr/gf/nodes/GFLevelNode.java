package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of a level identifier.
 */
public class GFLevelNode extends GFLiteralNode {
    public GFLevelNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapLevel level) {
        super(markedForValueEvaluation, instr, level);
    }

    /**
     * A level is neither a tuple nor a set, so its dimensionality is unknown (null).
     */
    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
