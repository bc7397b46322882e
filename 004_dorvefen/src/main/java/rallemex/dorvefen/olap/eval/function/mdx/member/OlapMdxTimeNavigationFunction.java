package rallemex.dorvefen.olap.eval.function.mdx.member;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;

/**
 * Navigation along the default time hierarchy (PeriodsToDate, YTD, ...).
 */
public abstract class OlapMdxTimeNavigationFunction extends OlapMdxNavigationFunction {
    protected OlapMdxTimeNavigationFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * The member must belong to the hierarchy of the level.
     */
    protected void assertSameHierarchy(IOlapEvaluationExceptionContext context, OlapLevel level, OlapMember member) {
        // Hierarchies are compared with equals. On a mismatch the error names the level's
        // hierarchy first, then the member's.
        if (!level.getHierarchy().equals(member.getHierarchy())) {
            throw new OlapEvaluationException(context, OlapErrorCode.DIFFERENT_HIERARCHIES,
                    level.getHierarchy().getUniqueName(context.getNameContext()), member.getHierarchy().getUniqueName(context.getNameContext()));
        }
    }
}
