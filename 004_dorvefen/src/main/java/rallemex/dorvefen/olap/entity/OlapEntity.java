/*
 * Contract for every value an OLAP expression can evaluate to. Each conversion has an
 * applicability check taking the same context: toSet, toTuple and toNullableMember pair with
 * isToSetApplicable, isToTupleApplicable and isToMemberApplicable, and toValue with
 * isToValueApplicable, so callers can test before converting. Set, tuple and member conversions
 * need only a prepare context, while scalar conversion needs the evaluation context and a tuple
 * evaluator. Native Java conversion follows the same pattern, with
 * isConvertibleToJavaNativeValueType guarding asJavaNativeValue.
 */
package rallemex.dorvefen.olap.entity;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public interface OlapEntity {
    OlapEntityVarType getVarType();

    OlapEntityVarType getValType();

    Class getUnderlyingJavaNativeValueType();

    boolean isConvertibleToJavaNativeValueType(Class targetType);

    @Nullable
    Object asJavaNativeValue(Class<?> expectedClazz);

    /**
     * OlapEmptyEntity answers true here.
     */
    boolean isMdxNull();

    OlapTupleSet<? extends OlapTuple> toSet(IOlapPrepareContext prepareContext);

    boolean isToSetApplicable(IOlapPrepareContext context);

    OlapTuple toTuple(IOlapPrepareContext prepareContext);

    boolean isToTupleApplicable(IOlapPrepareContext context);

    /**
     * @return possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member
     */
    @Nullable("possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member")
    OlapMember toNullableMember(IOlapPrepareContext prepareContext);

    boolean isToMemberApplicable(IOlapPrepareContext context);

    OlapScalarEntity toValue(GFContext context, GFTupleEvaluator gfTupleEvaluator);

    boolean isToValueApplicable(GFContext context, GFTupleEvaluator gfTupleEvaluator);

    String getFriendlyTypeName();

    OlapEntity asConstant();

    String toStringForDebugger();

    String toStringForDebuggerAsValue();

    String asString();
}
