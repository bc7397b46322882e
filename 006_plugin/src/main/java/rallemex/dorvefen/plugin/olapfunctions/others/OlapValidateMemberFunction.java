/*
 * Evaluates an MDX expression given as a string and returns the member it designates, falling back
 * to a marker member from the schema when that fails. evalForCluster wraps the real work in a
 * catch-all, so any exception is logged and replaced by the marker. The worker accepts exactly one
 * argument and rejects blank expressions. It then runs the string through the string-to-MDX
 * evaluator with a callback that also turns a null result, a non-member, or a member resolving to
 * null into the marker.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

public class OlapValidateMemberFunction extends OlapMdxNavigationFunction {

    public static final String NAME = "ValidateMember";
    /**
     * Every argument position is evaluated as a value; two arguments pass this declaration, but
     * only a single argument is evaluated as an expression.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {

        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            return OlapFunctionArgumentType.VALUE;
        }
    };

    public OlapValidateMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context,
                                              final GFFunctionArgs args) {
        try {
            // Catching Exception here keeps evaluation errors inside the expression from
            // propagating; callers receive the marker, and the cause appears only in the MDX
            // evaluation log.
            return unsafeEvalForCluster(context, args);
        } catch (Exception ex) {
            OlapLoggers.MDX_EVALUATION.error("[mdx] validateMember", ex);
            return marker(context);
        }
    }

    private OlapNonScalarEntity unsafeEvalForCluster(final GFContext context,
                                                     final GFFunctionArgs args) {
        int count = args.getArgLength();
        if (count == 1) {
            String expr = args.toMdxStringExpression(context, 0);
            // Whitespace-only strings count as empty and skip evaluation.
            if (expr.trim().isEmpty()) {
                OlapLoggers.MDX_EVALUATION.warn("[mdx] validateMember : empty expression");
                return marker(context);
            }

            OlapLoggers.MDX_EVALUATION.warn("[mdx] validateMember : validating [" + expr + "]");

            OlapNonScalarEntity entity = args.executeStrToMdxExpression(context,
                    true,
                    this,
                    0,
                    expr,
                    "validate-member-?",
                    new IGFStrToFunctionCallback<OlapNonScalarEntity>() {
                        @Override
                        public OlapNonScalarEntity onEntityNull() {
                            OlapLoggers.MDX_EVALUATION.warn("[mdx] validateMember : null entity");
                            return marker(context);
                        }

                        @Override
                        public OlapNonScalarEntity onEntity(final GFContext context,
                                                            final GFTupleEvaluator evaluator,
                                                            final GFContext constrainedContext,
                                                            final OlapEntity entity) {
                            // Applicability is tested with the outer context, while the member
                            // itself is resolved in the constrained context supplied by the
                            // evaluator.
                            if (entity.isToMemberApplicable(context.getPrepareContext())) {
                                OlapMember member = entity.toNullableMember(constrainedContext.getPrepareContext());
                                if (member == null) {
                                    OlapLoggers.MDX_EVALUATION.warn("[mdx] validateMember : null member ["
                                            + entity.getFriendlyTypeName() + "] ["
                                            + entity + "]");
                                    return marker(context);
                                }

                                return member;
                            } else {
                                OlapLoggers.MDX_EVALUATION.warn("[mdx] validateMember : not a member ["
                                        + entity.getFriendlyTypeName() + "] ["
                                        + entity + "]");
                                return marker(context);
                            }
                        }
                    });
            // The result of the string evaluation, normally the member or the marker from the
            // callback, is returned as is.
            return entity;
        } else {
            // A second argument, although ARGS allows it, lands here and yields the marker.
            OlapLoggers.MDX_EVALUATION.warn("[mdx] validateMember : unexpected arg. count [" + count + "]");
            return marker(context);
        }
    }

    private OlapMember marker(final GFContext context) {
        // Each failure path in this class returns this schema-provided member, so a failed
        // validation yields a member instead of null.
        OlapSchema schema = context.getSchema();
        return schema.getOrCreateValidateMemberMarker();
    }
}
