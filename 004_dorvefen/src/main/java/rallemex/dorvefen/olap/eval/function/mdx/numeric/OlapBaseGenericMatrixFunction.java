package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapMatrixPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * Name(row set, column set, numeric expression): the expression is evaluated for each (row,
 * column) pair, row by row, and the values go to the calculator of the function.
 */
public abstract class OlapBaseGenericMatrixFunction extends OlapScalarEntityFunction {
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3) {
        @Override
        public boolean isLambda(int pos) {
            // The expression is a lambda: it is evaluated again for each (row, column) pair
            // instead of once.
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // It is typed VALUE because it yields one value per cell.
            return pos == 2 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    /**
     * Receives the values of the matrix cells, row by row.
     */
    public interface OlapSetCalculatorExpression {
        /**
         * Called with the row and column sets before the values arrive. Because values come row by
         * row, a value's cell follows from its count: with 2 columns, the third value is row 2,
         * column 1.
         */
        void init(GFFunctionArgs funArgs, OlapListTupleSet<? extends OlapTuple> rowList, OlapListTupleSet<? extends OlapTuple> colList);

        void addValue(GFContext context, OlapScalarEntity value);

        /**
         * A cell with no value. It is still reported, so the position count stays aligned with the
         * cells.
         */
        void addNull();

        OlapEntity calculate();
    }

    protected OlapBaseGenericMatrixFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * A new calculator for each evaluation.
     */
    public abstract OlapSetCalculatorExpression createCalculator();

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapMatrixPreparedInstr(callInstr, args, this, pArgs);
    }

}
