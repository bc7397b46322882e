package rallemex.dorvefen.olap.eval.literal;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFLiteralNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * Prepared form of an instruction whose value is known at compile time (literal, option flag).
 */
public class OlapLiteralPreparedInstr extends OlapPreparedInstr<OlapInstr> {
    private final OlapEntity value;

    public OlapLiteralPreparedInstr(OlapInstr instr, OlapEntity value) {
        super(instr);
        this.value = value;
    }

    public OlapEntity getValue() {
        return value;
    }

    @Override
    public boolean isNullLiteral() {
        // value must not be null. An MDX NULL literal is an entity whose isMdxNull is true.
        return value.isMdxNull();
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Each build creates a new node holding the same value; the flag is only passed on.
        return new GFLiteralNode(markedForValueEvaluation, instr, value);
    }
}
