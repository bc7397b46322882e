package rallemex.dorvefen.olap.eval.execinstr.gf.context.impl;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.entity.OlapEntity;

/**
 * Turns the entity evaluated from the MDX string of a STRTOxxx function into its result.
 */
public interface IGFStrToFunctionCallback<T extends OlapEntity> {
    /**
     * Used instead of onEntity when the evaluated entity is null.
     */
    T onEntityNull();

    /**
     * constrainedContext is the context the expression was evaluated with (constrained or not).
     */
    T onEntity(GFContext context, GFTupleEvaluator evaluator, GFContext constrainedContext, OlapEntity entity);
}
