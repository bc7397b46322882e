/*
 * Builds a dense matrix from one or more vector arguments, one column per argument in argument
 * order. The first vector fixes the row count. Every later vector must have that same length, or
 * the call stops with an argument type mismatch naming that column. If the loop never runs, the
 * result is empty.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.common.math.CdFullMatrix;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

import java.io.Serializable;

public class OlapMatrixNFunction extends OlapScalarEntityFunction {

  public static final String NAME = "MatrixN";
  /**
   * Accepts from one up to Integer.MAX_VALUE arguments, and every position is typed as a plain
   * value.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {

    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        default:
          return OlapFunctionArgumentType.VALUE;
      }
    }

  };

  public OlapMatrixNFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The matrix is created on the first column because the row count is only known once the first
    // vector is read. For example, three vectors of length 4 give a 4x3 matrix.
    CdFullMatrix matrix = null;
    for (int col = 0; col < args.size(); col++) {
      OlapDoubleVectorEntity vector = args.toVector(context, col);
      if (col == 0) {
        matrix = new CdFullMatrix(vector.length(), args.size());
      }
      // For column 0 this always holds, since the matrix was just sized from that vector. A later
      // vector of length 5 against 4 rows returns the error with "Vector(5)" and "Vector(4)".
      if (vector.length() != matrix.getRowDimension()) {
        return (OlapScalarEntity) onFunctionError(
            args.getErrorContext(context),
            OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
            (Serializable) col,
            "Vector(" + vector.length() + ")",
            "Vector(" + matrix.getRowDimension() + ")",
            ""
        );
      }
      for (int row = 0; row < vector.length(); row++) {
        matrix.setValue(row, col, vector.get(row));
      }
    }
    return matrix == null ? asEmpty() : new OlapDoubleMatrixEntity(matrix);
  }

}
