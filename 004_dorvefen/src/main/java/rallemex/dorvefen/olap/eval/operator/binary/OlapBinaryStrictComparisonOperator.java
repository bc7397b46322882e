/*
 * Base class for comparison operators that work only on scalars; subclasses turn a compare result,
 * or a pattern of nulls, into a boolean. Scalars are compared with the schema's localized string
 * comparator. Non-scalar operands, and null cases that cannot be reduced to values, are reported
 * as operator syntax errors.
 */
package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

public abstract class OlapBinaryStrictComparisonOperator extends OlapBaseBinaryOperator {
   protected OlapBinaryStrictComparisonOperator(OlapOperatorName name) {
      super(name);
   }

   //---------------------------------------------
   @Override
   protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
      return onOperatorSyntaxError(context, left, right);
   }

   //---------------------------------------------
   @Override
   public final OlapScalarEntity<?> executeForScalar(GFContext context,
                                                     OlapScalarEntity leftScalar,
                                                     OlapScalarEntity rightScalar) {
      // Strings are ordered by the schema's localized comparator; the int result is handed to the
      // subclass, which decides whether its relation holds.
      int comp = OlapScalarOperators.compare(context.getSchema().getLocalizedStringComparator(),
                                             leftScalar,
                                             rightScalar);
      return asBoolean(evaluateComparison(comp));
   }

   //---------------------------------------------
   @Override
   public final OlapEntity executeForNull(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
      // A null operand is checked first, before any conversion of the other side.
      boolean leftIsNull = left.isMdxNull();
      boolean rightIsNull = right.isMdxNull();

      // Both null: the subclass decides with (true, true).
      if (leftIsNull && rightIsNull) {
         return asBoolean(evaluateComparisonForNull(true, true));
      }
      else if (leftIsNull) {
         // The other side counts only if it can be turned into a value. If that value is also
         // null, the case is treated as both null; otherwise the pattern marks just the null side.
         // Example: left null and right a non-null value gives (true, false).
         if (right.isToValueApplicable(context, evaluator)) {
            OlapScalarEntity<?> rvalue = right.toValue(context, evaluator);
            if (rvalue.isMdxNull()) {
               return asBoolean((evaluateComparisonForNull(true, true)));
            }
            else {
               return asBoolean((evaluateComparisonForNull(true, false)));
            }
         }
      }
      else if (rightIsNull) {
         // Mirror of the left-null case, giving (false, true) when the left value is not null.
         if (left.isToValueApplicable(context, evaluator)) {
            OlapScalarEntity<?> lvalue = left.toValue(context, evaluator);
            if (lvalue.isMdxNull()) {
               return asBoolean(evaluateComparisonForNull(true, true));
            }
            else {
               return asBoolean(evaluateComparisonForNull(false, true));
            }
         }
      }

      // Reached when neither side is null, or when the non-null side cannot be turned into a
      // value.
      return onOperatorSyntaxError(context, left, right);
   }

   //---------------------------------------------
   protected abstract boolean evaluateComparison(int comp);

   //---------------------------------------------
   protected abstract boolean evaluateComparisonForNull(boolean leftNull, boolean rightNull);
   //---------------------------------------------
}
