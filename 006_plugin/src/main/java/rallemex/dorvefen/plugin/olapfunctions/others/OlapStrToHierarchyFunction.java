/*
 * Resolves an MDX string argument to a hierarchy. The base string-to function hands its evaluation
 * result to the callback built here, and that callback decides the outcome. A null evaluation
 * becomes the function's null value, a hierarchy is returned unchanged, and any other entity
 * raises a conversion error for the argument.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.mdx.common.OlapNonScalarStrToFunction;

public class OlapStrToHierarchyFunction extends OlapNonScalarStrToFunction {

    public static final String NAME = "StrToHierarchy";

    public OlapStrToHierarchyFunction() {
        super(NAME);
    }

    @Override
    protected String getTargetTypeName() {
        // Name of the target type, handed to the base class for this conversion.
        return "hierarchy";
    }

    @Override
    protected IGFStrToFunctionCallback<OlapNonScalarEntity> createStrToCallback(final GFFunctionArgs args,
                                                                                final int argNb) {
        return new IGFStrToFunctionCallback<>() {

            @Override
            public OlapNonScalarEntity onEntityNull() {
                return asNull();
            }

            @Override
            public OlapNonScalarEntity onEntity(final GFContext context,
                                                final GFTupleEvaluator evaluator,
                                                final GFContext constrainedContext,
                                                final OlapEntity entity) {
                if (entity instanceof OlapHierarchy)
                    return (OlapHierarchy) entity;

                // argNb identifies the failing argument so the error can point at it; every entity
                // that is not a hierarchy, such as a member or a set, ends here.
                return onStrToFunctionConversionError(context, args, argNb, entity);
            }
        };
    }
}
