package rallemex.dorvefen.olap.eval.select.context;

import java.util.Arrays;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import java.util.HashSet;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;
import java.util.Set;

/**
 * Context of a static named set: evaluated once, without slicer nor sub-select.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapStaticSetFormulaEvaluationContext extends OlapSetFormulaEvaluationContext {
    /**
     * Functions a static set formula may not call, read through getForbiddenFunctions;
     * VisualTotals is the only one.
     */
    private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));

    public OlapStaticSetFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
        super(scontext, cube);
    }

    @Override
    public String getUsage() {
        return "static set";
    }

    @Override
    protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
        return FORBIDDEN_FUNCTIONS;
    }

    @Override
    public void assertDynamicCategoryUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
        // A static set may never use a dynamic category, so any such use fails; the entity is not
        // inspected, only the identifier and this usage are reported.
        throw new OlapEvaluationException(this, OlapErrorCode.DYNAMIC_CATEGORY_USAGE, id.asString(), getUsage());
    }

    @Override
    public boolean isDynamicSetEvaluation() {
        return false;
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        // Static visibility, consistent with isStatic and isDynamicSetEvaluation.
        return GFEvalTupleVisibility.STATIC;
    }
}
