/*
 * Collects numeric cell values into a dense matrix sized by a row set and a column set, and
 * returns only the numbers, without the sets. The calculator from createCalculator is used in
 * order. init sizes the matrix, each addValue or addNull fills the next cell row by row, and
 * calculate wraps the matrix.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.common.math.CdFullMatrix;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;

/**
 * Matrix: Builds a matrix of numeric values (empty values count as 0) over a row set and a column set.
 */
public class OlapMatrixFunction extends OlapBaseGenericMatrixFunction {
    /** Canonical name of this function */
    public static final String NAME = "Matrix";

    /**
     * Uses the inherited argument definition.
     */
    public OlapMatrixFunction() {
        super(NAME, ARGS);
    }

    @Override public OlapSetCalculatorExpression createCalculator() {
        return (new OlapSetCalculatorExpression() {
            private GFFunctionArgs funArgs;
            int colSize;
            CdFullMatrix values;
            int row = 0;
            int col = 0;

            public void init(
                GFFunctionArgs funArgs,
                OlapListTupleSet<? extends OlapTuple> rowList,
                OlapListTupleSet<? extends OlapTuple> colList) {
                this.funArgs = funArgs;
                // Only the sizes are taken from the sets; the sets themselves are not kept.
                final int rowSize = rowList.size();
                this.colSize = colList.size();
                this.values = new CdFullMatrix(rowSize, colSize);
            }

            @Override public void addValue(GFContext context, OlapScalarEntity value) {
                if (value instanceof OlapNumericEntity) {
                    final OlapNumericEntity numeric = (OlapNumericEntity) value;
                    setValue(numeric.doubleValue());
                } else {
                    // A non-numeric value is reported as a type mismatch of argument 3, and no
                    // cell is written for it.
                    funArgs.onFunctionArgTypeMismatchError(context, 3, "numeric", value.getFriendlyTypeName());
                }
            }

            // Empty cells count as 0.
            @Override public void addNull() {
                setValue(0);
            }

            // Values are filled row by row
            private void setValue(double value) {
                // With 2 rows and 2 columns, four calls fill (0,0), (0,1), then wrap to (1,0),
                // (1,1).
                values.setValue(row, col, value);

                col++;
                if (col >= colSize) {
                    col = 0;
                    row++;
                }
            }

            public OlapEntity calculate() {
                // The result holds only the matrix, unlike MatrixA which also carries the row and
                // column sets.
                return new OlapDoubleMatrixEntity(values);
            }
        });
    }
}
// End OlapMatrixFunction.java
