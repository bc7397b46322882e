/*
 * Defines a matrix of doubles with shape and cell access, scalar and matrix arithmetic that yields
 * CdIMatrix results, inverse and linear solve, statistics over all cells, rounding and JSON
 * output.
 */
package rallemex.common.math;

import rallemex.common.gvi.json.serializer.JsonWriter;

import org.apache.commons.math3.stat.descriptive.AbstractStorelessUnivariateStatistic;

public interface CdIMatrix {
    JsonWriter write(JsonWriter writer);
    Object toTidyTableValue();
    String asString();
    String asString(int maxSize);
    int getColDimension();
    int getRowDimension();
    double getValue(int row, int col);
    /**
     * In CdFullMatrix, getSafe reads cells past the dimensions as 0.0, where getValue would throw.
     */
    double getSafe(int row, int col);
    CdIMatrix sum(double value);
    CdIMatrix multiply(double value);
    CdIMatrix sum(CdIMatrix matrix);
    CdIMatrix minus(CdIMatrix matrix);
    CdIMatrix multiply(CdIMatrix matrix);
    double[] multiply(double[] vector);
    double[] toFlatArray();
    CdIMatrix inverse();
    double[] solve(double[] vector);
    boolean same(CdIMatrix other);
    void eval(AbstractStorelessUnivariateStatistic stats);
    CdIMatrix round(int precision);
    CdIMatrix allZero();
    boolean isZero();
}
