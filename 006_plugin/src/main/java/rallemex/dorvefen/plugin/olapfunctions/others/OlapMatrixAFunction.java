/*
 * Collects numeric cell values into a dense matrix sized by a row set and a column set, and
 * returns it together with both sets. The calculator from createCalculator is used in three steps.
 * init sizes the matrix, each addValue or addNull call fills the next cell in row-major order, and
 * calculate wraps the result. The calculator holds the fill position, so init must come first and
 * values must arrive row by row.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.common.math.CdFullMatrix;
import rallemex.common.math.CdIMatrix;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixAEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;

/**
 * MatrixA: Builds a matrix of numeric values (empty values count as 0) over a row set and a column set.
 * Unlike Matrix, the resulting entity keeps both sets.
 */
public class OlapMatrixAFunction extends OlapBaseGenericMatrixFunction {
    /** Canonical name of this function */
    public static final String NAME = "MatrixA";

    /**
     * Uses the inherited argument definition.
     */
    public OlapMatrixAFunction() {
        super(NAME, ARGS);
    }

    @Override public OlapSetCalculatorExpression createCalculator() {
        return (new OlapSetCalculatorExpression() {
            // The sets are kept so that calculate can attach them to the result.
            private GFFunctionArgs funArgs;
            public OlapListTupleSet<?> rowList;
            public OlapListTupleSet<?> colList;
            int colSize;
            CdFullMatrix values;
            // Next cell to fill; both start at zero and only setValue advances them.
            int row = 0;
            int col = 0;

            public void init(
                GFFunctionArgs funArgs,
                OlapListTupleSet<? extends OlapTuple> rowList,
                OlapListTupleSet<? extends OlapTuple> colList) {
                this.funArgs = funArgs;
                this.rowList = rowList;
                this.colList = colList;
                this.colSize = colList.size();
                this.values = new CdFullMatrix(rowList.size(), colSize);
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
                // With 2 rows and 3 columns, six calls fill (0,0), (0,1), (0,2), then wrap to
                // (1,0), (1,1), (1,2).
                values.setValue(row, col, value);

                col++;
                if (col >= colSize) {
                    col = 0;
                    row++;
                }
            }

            public OlapEntity calculate() {
                // The entity constructor takes the column set before the row set.
                return new OlapDoubleMatrixAEntity((OlapListTupleSet) colList, (OlapListTupleSet) rowList, (CdIMatrix) values);
            }
        });
    }
}
// End OlapMatrixAFunction.java
