/*
 * Prepares a call to a generic matrix function that takes two sets and a lambda, and builds a
 * GFDoubleLambdaNode over them. The instruction always reports itself as scalar. It passes the
 * original call and argument instructions through to the node, with a final flag of false.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFDoubleLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

public class OlapMatrixPreparedInstr extends OlapPreparedInstr {
    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final OlapBaseGenericMatrixFunction function;
    /**
     * Prepared arguments in call order: first set, second set, lambda; only indices 0 to 2 are
     * read.
     */
    protected final OlapPreparedInstr[] args;

    public OlapMatrixPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapBaseGenericMatrixFunction function, OlapPreparedInstr[] args) {
        super(functionCallInstr);

        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
    }

    @Override
    public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
        // Scalar regardless of the type context, unlike the base default, which depends on being a
        // tuple or a literal.
        return true;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {

        GFNode set1 = this.args[0].buildGFTree(context, false);
        GFNode set2 = this.args[1].buildGFTree(context, false);
        GFNode lambda = this.args[2].buildGFTree(context, false);
        // This local array shadows the args field and holds the built GF nodes, not the prepared
        // instructions.
        GFNode[] args = new GFNode[]{set1, set2, lambda};

        return new GFDoubleLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, false);
    }
}
