package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapCubeEntity;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of a cube identifier.
 */
public class GFCubeEntityNode extends GFLiteralNode {
    public GFCubeEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapCubeEntity cube) {
        super(markedForValueEvaluation, instr, cube);
    }

    /**
     * A cube is neither a tuple nor a set, so its tuple dimensionality is unknown (null).
     */
    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
