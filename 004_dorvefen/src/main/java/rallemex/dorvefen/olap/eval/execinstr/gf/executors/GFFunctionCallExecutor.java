package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.entity.OlapEntity;

/**
 * Evaluates one call of a function node.
 */
public class GFFunctionCallExecutor {
    protected final GFFunctionArgs funArgs;
    protected final GFFunctionCallNode<?> functionCallNode;

    public GFFunctionCallExecutor(GFFunctionArgs funArgs, GFFunctionCallNode<?> functionCallNode) {
        this.funArgs = funArgs;
        this.functionCallNode = functionCallNode;
    }

    /**
     * Default: the function evaluates itself from funArgs and the context; subclasses override to
     * drive lambda arguments themselves.
     */
    public OlapEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        return functionCallNode.getFunction().evalForCluster(context, funArgs);
    }
}
