/*
 * Attaches tuple sets as axes to a numeric matrix or vector and produces an axis-labelled entity.
 * evalForCluster evaluates the first argument as a value and dispatches on its type: matrices go
 * to fromMatrix, vectors go to fromVector, and anything else raises a type-mismatch error. Both
 * helpers turn the set arguments into tuple lists and check their sizes against the data's
 * dimensions before building the result. A labelled entity is therefore created only when each
 * axis has exactly one tuple per row or column.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixAEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorAEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

public class OlapSetAxesFunction extends OlapScalarEntityFunction {

    public static final String NAME = "SetAxes";

    /**
     * Position 0 is forced to VALUE so that the matrix or vector is evaluated to data; every other
     * position keeps the type the base class assigns.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {

        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            return switch (pos) {
                case 0 -> OlapFunctionArgumentType.VALUE;
                default -> super.getType(pos);
            };
        }
    };

    public OlapSetAxesFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        OlapEntity firstParam = args.toValueIfApplicable(context, 0, "matrix/vector");
        if (firstParam instanceof OlapDoubleMatrixEntity) return fromMatrix(context, args, (OlapDoubleMatrixEntity) firstParam);
        if (firstParam instanceof OlapDoubleVectorEntity) {
            // A vector has a single axis, so only the vector and one row set are accepted; a third
            // argument is reported as an argument-count error.
            if (args.size() != 2) return args.onFunctionArgSizeError(context);
            return fromVector(context, args, (OlapDoubleVectorEntity) firstParam);
        }

        // Reached when the first argument is neither a matrix nor a vector; its friendly type name
        // goes into the error.
        var arg = args.getNonMissingArgEntity(context, 0, "matrix/vector");
        return args.onFunctionArgTypeMismatchError(context, 0, "matrix/vector", arg.getFriendlyTypeName());
    }

    private OlapScalarEntity fromVector(final GFContext context,
                                        final GFFunctionArgs args,
                                        final OlapDoubleVectorEntity vectorEntity) {
        OlapTupleSet<? extends OlapTuple> rows = args.toSet(context, 1);

        OlapListTupleSet<?> rowList = rows.asTupleList();
        if (rowList.size() != vectorEntity.length()) {
            return args.onFunctionError(context, OlapErrorCode.VECTOR_ERROR,
                    "Set size '" + rowList.size() + "' does not match Vector size '" + vectorEntity.length() + "'");
        }

        return new OlapDoubleVectorAEntity((OlapListTupleSet) rowList, vectorEntity);
    }

    private OlapScalarEntity fromMatrix(final GFContext context,
                                        final GFFunctionArgs args,
                                        final OlapDoubleMatrixEntity matrix) {
        final int colsIdx = 1;
        // With only two arguments the same set labels both axes, so the matrix must be square: a
        // set of 3 tuples requires a 3 x 3 matrix.
        final int rowsIdx = args.size() > 2 ? 2 : colsIdx;

        OlapTupleSet<? extends OlapTuple> cols = args.toSet(context, colsIdx);
        OlapTupleSet<? extends OlapTuple> rows = args.toSet(context, rowsIdx);

        OlapListTupleSet<?> colList = cols.asTupleList();
        OlapListTupleSet<?> rowList = rows.asTupleList();

        // Columns are checked before rows, so when both sizes are wrong only the column mismatch
        // is reported.
        if (colList.size() != matrix.cols()) {
            return args.onFunctionError(context, OlapErrorCode.MATRIX_ERROR,
                    "First set - cols - size '" + colList.size() + "' does not match matrix column size '" + matrix.cols() + "'");
        }
        if (rowList.size() != matrix.rows()) {
            return args.onFunctionError(context, OlapErrorCode.MATRIX_ERROR,
                    "Second set - rows - size '" + rowList.size() + "' does not match matrix row size '" + matrix.rows() + "'");
        }

        return new OlapDoubleMatrixAEntity((OlapListTupleSet) colList, (OlapListTupleSet) rowList, matrix);
    }
}
