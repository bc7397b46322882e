/*
 * Stores a dense matrix as an array of row arrays and implements CdIMatrix on it. Arithmetic,
 * rounding and allZero copy or build fresh arrays and return new instances. setValue writes in
 * place, and the constructor keeps the caller's array, so changes are shared. sum, minus and
 * multiply read the other operand through getSafe, so its cells past the bounds count as 0.0.
 * inverse and solve hand the array to Commons Math LU decomposition.
 */
package rallemex.common.math;

import rallemex.common.collection.CdArrays;
import rallemex.common.gvi.json.serializer.JsonWriter;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.descriptive.AbstractStorelessUnivariateStatistic;
import org.apache.commons.math3.util.Precision;
import org.jetbrains.annotations.Nullable;

public class CdFullMatrix implements CdIMatrix {
    private final double[][] values;

    public CdFullMatrix(double[][] values) {
        this.values = values;
    }

    public CdFullMatrix(int rowDim, int colDim) {
        // Each row is then replaced by a colDim-length array, so the result is rowDim by colDim
        // and filled with 0.0.
        values = new double[rowDim][rowDim];
        for (int row = 0; row < rowDim; row++) {
            values[row] = new double[colDim];
        }

    }

    @Override
    public JsonWriter write(JsonWriter writer) {
        return writer.writeMatrix(values);
    }

    @Override
    public Object toTidyTableValue() {
        // Returns the backing array itself, so edits to it change this matrix.
        return values;
    }

    @Override
    public String asString() {
        return CdArrays.toString(values);
    }

    @Override
    public String asString(int maxSize) {
        return CdArrays.toString(values, maxSize);
    }

    @Override
    public int getColDimension() {
        // Uses the first row's length for all rows; a matrix with no rows throws
        // ArrayIndexOutOfBoundsException.
        return values[0].length;
    }

    @Override
    public int getRowDimension() {
        return values.length;
    }

    @Override
    public double getValue(int row, int col) {
        return values[row][col];
    }

    @Override
    public double getSafe(int row, int col) {
        // A row or column at or past the dimensions reads as 0.0, while negative indices still
        // reach the array and throw.
        if ((row < getRowDimension()) && (col < getColDimension())) {
            return values[row][col];
        }
        return .0;
    }

    @Override
    public CdIMatrix sum(double value) {
        double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] += value;
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public CdIMatrix multiply(double value) {
        double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] *= value;
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public CdIMatrix sum(CdIMatrix matrix) {
        double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                // The result keeps this matrix's shape: adding a 1x1 [5] to a 2x2 matrix adds 5 to
                // cell (0,0) only.
                colArray[col] += matrix.getSafe(row, col);
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public CdIMatrix minus(CdIMatrix matrix) {
        double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] -= matrix.getSafe(row, col);
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public CdIMatrix multiply(CdIMatrix matrix) {
        final int rowDimension = getRowDimension();
        final int colDimension = getColDimension();
        final int matrixColDimension = matrix.getColDimension();
        final int matrixRowDimension = matrix.getRowDimension();

        // The inner dimensions must match, so 2x3 times 3x1 gives a 2x1 result; otherwise a
        // RuntimeException is thrown.
        if (matrixRowDimension != colDimension) {
            throw new RuntimeException("Matrix can not be multiplied");
        }

        double[][] newValues = new double[rowDimension][matrixColDimension];
        for (int row = 0; row < rowDimension; row++) {
            double[] newCols = newValues[row] = new double[matrixColDimension];
            for (int col = 0; col < matrixColDimension; col++) {
                double cellValue = 0;
                for (int k = 0; k < colDimension; k++) {
                    cellValue += getSafe(row, k) * matrix.getSafe(k, col);
                }
                newCols[col] = cellValue;
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public double[] multiply(double[] vector) {
        double[] newVector = new double[getRowDimension()];

        for (int row = 0; row < newVector.length; row++) {
            double[] colArray = values[row];
            double value = 0;

            for (int col = 0; col < colArray.length; col++) {
                // A shorter vector is padded with 0 and extra entries are ignored, so
                // [[1,2],[3,4]] times [5] gives [5,15].
                value += colArray[col] * (col < vector.length ? vector[col] : 0);
            }

            newVector[row] = value;
        }

        return newVector;
    }

    @Override
    public double[] toFlatArray() {
        final int colDimension = getColDimension();
        // Flattens in row-major order, so [[1,2],[3,4]] becomes [1,2,3,4]; each row must hold at
        // least colDimension values or arraycopy throws.
        double[] newVector = new double[getRowDimension() * colDimension];

        for (int row = 0; row < values.length; row++) {
            double[] value = values[row];
            System.arraycopy(value, 0, newVector, row * colDimension, colDimension);
        }

        return newVector;
    }

    @Override
    public @Nullable CdIMatrix inverse() {
        // false wraps the array without copying; LU decomposition throws for a non-square matrix,
        // and getInverse throws for a singular one.
        Array2DRowRealMatrix commonMatrix = new Array2DRowRealMatrix(values, false);
        RealMatrix inverseMatrix = new LUDecomposition(commonMatrix).getSolver().getInverse();
        return new CdFullMatrix(inverseMatrix.getData());
    }

    @Override
    public @Nullable double[] solve(double[] vector) {
        Array2DRowRealMatrix commonMatrix = new Array2DRowRealMatrix(values, false);
        // The vector length must equal the row count, and a singular matrix throws as in inverse.
        RealVector solution = new LUDecomposition(commonMatrix).getSolver().solve(new ArrayRealVector(vector, false));
        return solution.toArray();
    }

    @Override
    public boolean same(CdIMatrix other) {
        // Relies on equals, so a CdIMatrix that is not a CdFullMatrix is never the same.
        return equals(other);
    }

    @Override
    public void eval(AbstractStorelessUnivariateStatistic stats) {
        for (int row = 0; row < values.length; row++) {
            double[] colArray = values[row];

            for (int col = 0; col < colArray.length; col++) {
                // Cells are fed row by row into the statistic, which keeps any values it already
                // held.
                stats.increment(colArray[col]);
            }

        }
    }

    @Override
    public CdIMatrix round(int precision) {
        double[][] newValues = CdArrays.copy(values);

        for (int row = 0; row < newValues.length; row++) {
            double[] colArray = newValues[row];

            for (int col = 0; col < colArray.length; col++) {
                // A negative value that rounds to zero can come back as -0.0, and adding .0 turns
                // it into 0.0, which matters because Arrays.deepHashCode tells the two apart.
                colArray[col] = Precision.round(colArray[col], precision) + .0;
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public CdIMatrix allZero() {
        // Every row gets the first row's length as its column count.
        double[][] newValues = new double[values.length][];

        final int colDimension = getColDimension();

        for (int row = 0; row < newValues.length; row++) {
            double[] colArray = new double[colDimension];
            newValues[row] = colArray;

            for (int col = 0; col < colArray.length; col++) {
                colArray[col] = .0;
            }
        }

        return new CdFullMatrix(newValues);
    }

    @Override
    public boolean isZero() {
        for (int row = 0; row < values.length; row++) {
            double[] colArray = values[row];

            for (int col = 0; col < colArray.length; col++) {
                // -0.0 != .0 is false, so negative zeros count as zero, and a matrix with no cells
                // is zero.
                if (colArray[col] != .0) {
                    return false;
                }
            }
        }

        return true;
    }

    public void setValue(int row, int col, double value) {
        // Writes into the shared backing array, so the array passed to the constructor or returned
        // by toTidyTableValue sees the change.
        values[row][col] = value;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CdFullMatrix) {
            CdFullMatrix otherMatrix = (CdFullMatrix) other;
            // Equality is cell content as judged by CdArrays.equals, and only another CdFullMatrix
            // can be equal.
            return CdArrays.equals(values, otherMatrix.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // deepHashCode hashes each double's bits, so 0.0 and -0.0 hash differently.
        return Arrays.deepHashCode(values);
    }

}
