package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapStaticFunctionEvaluationContext;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of a call to a function declared in MDX (CREATE FUNCTION, WITH FUNCTION): the body is
 * evaluated with the values of the arguments.
 */
public abstract class GFDeclaredFunctionCallNode extends GFFunctionCallNode<OlapFunction> {

    protected GFDeclaredFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }

    /**
     * The arguments evaluated in the calling context (constant, as they may outlive it).
     */
    protected OlapEntity[] evalArguments(GFContext context, GFTupleEvaluator evaluator) {
        // There is one slot per argument node, in argument order. No arguments gives an empty
        // array.
        final OlapEntity[] values = new OlapEntity[args.length];
        for (int ii = 0; ii < args.length; ii++)
            values[ii] = args[ii].execute(context, evaluator).asConstant();
        return values;
    }

    /**
     * The context of a static function: the named cube, else the underlying cube of the caller.
     */
    protected GFContext createStaticContext(GFContext context, @Nullable String cubeName) {
        final OlapCube cube;
        // An explicit cube name takes precedence. An unknown name fails with CUBE_UNKNOWN instead
        // of falling back to the caller's cube.
        if (cubeName != null) {
            cube = context.getEvalContext().lookupCubeByMdxIdentifier(cubeName);
            if (cube == null)
                throw new OlapEvaluationException(context, OlapErrorCode.CUBE_UNKNOWN, cubeName);
        } else {
            // Without a name, the underlying cube of the caller's cube is used, not the caller's
            // cube itself.
            cube = context.getCube().getUnderlying();
        }
        // The new context is built only from the statement execution context and the chosen cube.
        return new OlapStaticFunctionEvaluationContext(context.getStatementExecutionContext(), cube).createGFContext();
    }

    @Override
    protected abstract OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator);
}
