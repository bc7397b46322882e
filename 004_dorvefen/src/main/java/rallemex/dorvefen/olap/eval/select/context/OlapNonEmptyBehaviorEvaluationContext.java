/*
 * Evaluates the non-empty behavior expressions defined in the schema against the statement's
 * underlying cube. Evaluation here is static: tuple visibility is fixed to STATIC, and a dedicated
 * non-empty behavior context is created for execution. VisualTotals is the one function refused in
 * these expressions, and instances are thread-compatible.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFNonEmptyBehaviorEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapNonEmptyBehaviorEvaluationContext extends OlapEvaluationContext {
    /**
     * Functions in this set are refused when used inside a non-empty behavior expression.
     */
    private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));

    private final OlapCube cube;

    public OlapNonEmptyBehaviorEvaluationContext(final OlapMdxStatementExecutionContext scontext) {
        // The false flag goes to the parent constructor with no further setup here.
        super(scontext, false);
        this.cube = scontext.getCube().getUnderlying();
    }

    @Override
    public String getUsage() {
        return "(schema) non empty behavior";
    }

    @Override
    protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
        return FORBIDDEN_FUNCTIONS;
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Override
    public GFNonEmptyBehaviorEvalContext createGFContext() {
        return new GFNonEmptyBehaviorEvalContext(this);
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.STATIC;
    }
}
