/*
 * Implements StrToValue on top of the shared string-to-entity conversion. The base class resolves
 * the string argument and passes the outcome to the callback built here. A null entity gives an
 * empty result. An entity for which toValue is applicable becomes its scalar value, taken in the
 * constrained context. Any other entity goes to the conversion error handler.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.mdx.common.OlapScalarStrToFunction;

/**
 * The function converts a string to a scalar entity.
 */
public class OlapStrToValueFunction extends OlapScalarStrToFunction {
    public static final String NAME = "StrToValue";

    public OlapStrToValueFunction() {
        super(NAME);
    }

    @Override
    protected String getTargetTypeName() {
        return "Scalar Entity";
    }

    @Override
    protected IGFStrToFunctionCallback<OlapScalarEntity> createStrToCallback(GFFunctionArgs args, int argNb) {
        return new IGFStrToFunctionCallback<OlapScalarEntity>() {

            @Override
            public OlapScalarEntity onEntityNull() {
                return asEmpty();
            }

            @Override
            public OlapScalarEntity onEntity(GFContext context
                    , GFTupleEvaluator evaluator
                    , GFContext constrainedContext
                    , OlapEntity entity) {
                // Applicability is tested with the plain context, while the value itself is
                // produced in the constrained context.
                if (entity.isToValueApplicable(context, evaluator)) {
                    return entity.toValue(constrainedContext, evaluator);
                } else {
                    // The handler's result is cast to a scalar entity, so it has to return one or
                    // throw.
                    return (OlapScalarEntity) onStrToFunctionConversionError(context, args, argNb, entity);
                }

            }
        };
    }
}
