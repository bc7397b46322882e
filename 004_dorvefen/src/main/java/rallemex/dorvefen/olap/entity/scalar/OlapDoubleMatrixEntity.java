package rallemex.dorvefen.olap.entity.scalar;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.math.CdIMatrix;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

/**
 * A matrix of doubles.
 */
public class OlapDoubleMatrixEntity extends OlapBaseArrayEntity {
  private static final long serialVersionUID = 1L;

  public static final String FRIENDLY_NAME = "matrix";
  /**
   * Computed once when the class loads. OlapDoubleMatrixAEntity does not override
   * getOperatorIndex, so labelled matrices get this same index.
   */
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapDoubleMatrixEntity.class);

  protected final CdIMatrix matrix;

  public OlapDoubleMatrixEntity(CdIMatrix matrix) {
    this.matrix = matrix;
  }

  public CdIMatrix getMatrix() {
    return matrix;
  }

  public int rows() {
    return matrix.getRowDimension();
  }

  public int cols() {
    return matrix.getColDimension();
  }

  public boolean same(OlapDoubleMatrixEntity other) {
    return matrix.same(other.matrix);
  }

  public OlapDoubleMatrixEntity sum(OlapNumericEntity number) {
    return new OlapDoubleMatrixEntity(matrix.sum(number.doubleValue()));
  }

  public OlapDoubleMatrixEntity minus(OlapNumericEntity number) {
    // Subtracting a number is done as a sum with its negation.
    return new OlapDoubleMatrixEntity(matrix.sum(-number.doubleValue()));
  }

  public OlapDoubleMatrixEntity minus(OlapDoubleMatrixEntity other) {
    return new OlapDoubleMatrixEntity(matrix.minus(other.matrix));
  }

  public OlapDoubleMatrixEntity multiply(OlapNumericEntity number) {
    return new OlapDoubleMatrixEntity(matrix.multiply(number.doubleValue()));
  }

  public OlapDoubleMatrixEntity multiply(OlapDoubleMatrixEntity other) {
    return new OlapDoubleMatrixEntity(matrix.multiply(other.matrix));
  }

  public OlapDoubleVectorEntity multiply(OlapDoubleVectorEntity vector) {
    return new OlapDoubleVectorEntity(matrix.multiply(vector.values()));
  }

  public OlapDoubleMatrixEntity divide(OlapNumericEntity number) {
    // Division is done as multiplication by the reciprocal, e.g. dividing by 4 multiplies by 0.25.
    // A zero divisor gives an infinite factor (1.0 / 0 = Infinity) rather than an exception.
    return new OlapDoubleMatrixEntity(matrix.multiply(1.0 / number.doubleValue()));
  }

  @Override
  public String asString() {
    return matrix.asString();
  }

  @Override
  public CdIMatrix asValue() {
    return matrix;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return CdIMatrix.class;
  }

  @Override
  protected boolean doIsConvertibleToJavaType(Class target) {
    // The target may be the matrix class or one of its supertypes, a flat double array, or String
    // or one of its supertypes.
    return target.isAssignableFrom(matrix.getClass()) || double[].class.equals(target) || target.isAssignableFrom(String.class);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClass) {
    // This check comes first, so a request for Object gets the matrix itself, not its string form.
    if (expectedClass.isAssignableFrom(matrix.getClass())) {
      return matrix;
    }
    if (double[].class.equals(expectedClass)) {
      return matrix.toFlatArray();
    }
    // Null for any class the checks above do not cover.
    return expectedClass.isAssignableFrom(String.class) ? asString() : null;
  }

  @Override
  public int getOperatorIndex() {
    return operatorIndex;
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    return matrix.write(writer);
  }

  @Override
  public Object toTidyTableValue() {
    return matrix.toTidyTableValue();
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return OlapScalarEntityTidyType.LIST;
  }

  @Override
  public boolean isZero() {
    return matrix.isZero();
  }

  @Override
  public OlapScalarEntity multiplyByZero() {
    return new OlapDoubleMatrixEntity(matrix.allZero());
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public boolean equals(Object o) {
    // Only the matrix is compared, and hashCode uses only the matrix too. A labelled matrix is
    // therefore equal to a plain one with the same cells, whatever its column and row tuples.
    return this == o || (o instanceof OlapDoubleMatrixEntity other && matrix.equals(other.matrix));
  }

  @Override
  public int hashCode() {
    return matrix.hashCode();
  }
}
