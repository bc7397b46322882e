package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

/**
 * Base of the nodes choosing a branch from a boolean condition (IIF, CASE).
 */
public abstract class GFConditionalNode extends GFNode {
    /**
     * Subclasses pass the flag through unchanged; this class adds no state of its own.
     */
    protected GFConditionalNode(boolean markedForValueEvaluation) {
        super(markedForValueEvaluation);
    }

    /**
     * A null or empty condition counts as false.
     */
    protected boolean evalCondition(GFContext context, GFTupleEvaluator evaluator, GFNode condition) {
        // The MDX null check comes before toValue, so a null member or tuple is never converted to
        // a value.
        final OlapEntity entity = condition.execute(context, evaluator);
        if (entity.isMdxNull())
            return false;
        final OlapScalarEntity value = entity.toValue(context, evaluator);
        if (value.isMdxNull())
            return false;
        // Any non-zero number counts as true. For example 0.5 and -1 are true, and only 0 is
        // false.
        if (value instanceof OlapNumericEntity numeric)
            return numeric.doubleValue() != 0;
        if (value.isConvertibleToJavaNativeValueType(boolean.class)) {
            final Object flag = value.asJavaNativeValue(boolean.class);
            if (flag instanceof Boolean)
                return (Boolean) flag;
        }
        // A value that is neither numeric nor boolean reaches the type mismatch handler. The base
        // handler always throws, so this cast is never reached with it.
        return (Boolean) onTypeMismatchError(context, "logical", value.getFriendlyTypeName());
    }
}
