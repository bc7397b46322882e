/*
 * Multiplies the values of an expression over a set. The calculator built here receives each
 * tuple's value through addValue, or an empty cell through addNull. It keeps a running product
 * that starts from the first value, and calculate reports that product, or an empty result if
 * nothing was collected. Empty cells are skipped unless the include-empty option is set, in which
 * case they turn the product into zero or into the empty entity.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericStatisticalFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import org.jetbrains.annotations.Nullable;

public class OlapProdFunction extends OlapBaseGenericStatisticalFunction {

  public static final String NAME = "Prod";
  /**
   * One to three arguments, with position 1 marked as a lambda.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
    @Override
    public boolean isLambda(int pos) {
      return pos == 1;
    }
  };

  public OlapProdFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
    boolean includeEmpty = getIncludeEmpty(args);

    return new OlapSetCalculatorOneGenExpression() {
      @Nullable
      OlapScalarEntity prodValue;
      // Returned by stopIterationOrdinal. While it is -1, both add methods process their input.
      int stopIterationOrdinal = -1;

      @Override
      public boolean isResultEmpty() {
        return prodValue == null || prodValue.isMdxNull();
      }

      @Override
      public OlapEntity calculate() {
        return prodValue == null ? asEmpty() : prodValue;
      }

      @Override
      public int stopIterationOrdinal() {
        return stopIterationOrdinal;
      }

      @Override
      public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
        if (stopIterationOrdinal != -1)
          return;

        // With include-empty set, an empty cell turns an existing non-null product into its zero
        // form. With no product yet, or an MDX null product, it becomes the empty entity instead.
        if (includeEmpty) {
          if (prodValue != null && !prodValue.isMdxNull()) {
            prodValue = prodValue.multiplyByZero();
            if (stopIterationOrdinal != -1) stopIterationOrdinal = 0;
          } else prodValue = OlapEmptyEntity.INSTANCE;
        }
      }

      @Override
      public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
        if (stopIterationOrdinal != -1)
          return;

        // A zero value replaces the product outright. For example, values 3, 0, 5 give 3, then 0,
        // then multiply(0, 5), which is 0.
        if (value.isZero()) {
          prodValue = value;
          if (stopIterationOrdinal != -1) stopIterationOrdinal = 0;
          return;
        }

        // An empty cell counted earlier means the product becomes zero in the form of this value.
        if (prodValue == OlapEmptyEntity.INSTANCE) {
          prodValue = value.multiplyByZero();
          if (stopIterationOrdinal != -1) stopIterationOrdinal = 0;
          return;
        }

        // The first value seeds the product. A numeric value is rebuilt from its double, and
        // anything else goes through asConstant. For example, values 2, 3, 4 give 2, then 6, then
        // 24.
        if (prodValue == null) {
          if (value instanceof OlapNumericEntity) {
            OlapNumericEntity numericEntity = (OlapNumericEntity) value;
            prodValue = new OlapNumericEntity(numericEntity.doubleValue());
          } else
            prodValue = value.asConstant();
          return;
        }

        prodValue = OlapScalarOperators.multiply(prodValue, value);
      }

    };
  }

}
