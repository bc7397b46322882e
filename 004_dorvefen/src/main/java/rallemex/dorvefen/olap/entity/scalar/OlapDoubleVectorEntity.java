package rallemex.dorvefen.olap.entity.scalar;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Arrays;

/**
 * A vector of doubles (e.g. the values of a measure for a set of tuples); the arithmetic
 * operators apply element by element.
 */
public class OlapDoubleVectorEntity extends OlapBaseArrayEntity {
  private static final long serialVersionUID = 1L;

  public static final String FRIENDLY_NAME = "vector";
  /**
   * Computed once when the class loads. The labelled subclass does not override getOperatorIndex,
   * so it shares this index.
   */
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapDoubleVectorEntity.class);

  protected final double[] values;

  /**
   * The order of the values is meaningful (e.g. sorted or in the order of a set).
   */
  private final boolean ordered;

  public OlapDoubleVectorEntity(double[] values) {
    // Vectors built without a flag count as ordered.
    this(values, true);
  }

  public OlapDoubleVectorEntity(double[] values, boolean ordered) {
    this.values = values;
    this.ordered = ordered;
  }

  public int length() {
    return values.length;
  }

  public double get(int pos) {
    return values[pos];
  }

  /**
   * Returns the backing array itself, so writes to it change this entity and any entity sharing
   * the array.
   */
  public double[] values() {
    return values;
  }

  /**
   * Every operation builds a new array, and this vector is never modified. The result keeps this
   * vector's ordered flag.
   */
  private OlapDoubleVectorEntity apply(java.util.function.DoubleUnaryOperator op) {
    double[] res = new double[values.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = op.applyAsDouble(values[i]);
    }
    return new OlapDoubleVectorEntity(res, ordered);
  }

  private OlapDoubleVectorEntity apply(OlapDoubleVectorEntity other, java.util.function.DoubleBinaryOperator op) {
    // Element-wise operations need equal lengths. For example, [1,2] with [1,2,3] throws rather
    // than truncating.
    if (other.values.length != values.length) {
      throw new IllegalArgumentException("vector sizes mismatch : " + values.length + " / " + other.values.length);
    }
    double[] res = new double[values.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = op.applyAsDouble(values[i], other.values[i]);
    }
    // The ordered flag comes from the left operand only.
    return new OlapDoubleVectorEntity(res, ordered);
  }

  public OlapDoubleVectorEntity sum(OlapNumericEntity number) {
    double value = number.doubleValue();
    return apply(v -> v + value);
  }

  public OlapDoubleVectorEntity sum(OlapDoubleVectorEntity other) {
    return apply(other, (v1, v2) -> v1 + v2);
  }

  public OlapDoubleVectorEntity minus(OlapNumericEntity number) {
    double value = number.doubleValue();
    return apply(v -> v - value);
  }

  public OlapDoubleVectorEntity minus(OlapDoubleVectorEntity other) {
    return apply(other, (v1, v2) -> v1 - v2);
  }

  public OlapDoubleVectorEntity unaryMinus() {
    return apply(v -> -v);
  }

  public OlapDoubleVectorEntity multiply(OlapNumericEntity number) {
    double value = number.doubleValue();
    return apply(v -> v * value);
  }

  public OlapDoubleVectorEntity multiply(OlapDoubleVectorEntity other) {
    return apply(other, (v1, v2) -> v1 * v2);
  }

  public OlapDoubleVectorEntity divide(OlapNumericEntity number) {
    double value = number.doubleValue();
    // This is plain double division, so a zero divisor gives Infinity, or NaN for 0/0, per
    // element, with no exception.
    return apply(v -> v / value);
  }

  public OlapDoubleVectorEntity divide(OlapDoubleVectorEntity other) {
    return apply(other, (v1, v2) -> v1 / v2);
  }

  public OlapDoubleVectorEntity power(OlapNumericEntity number) {
    double value = number.doubleValue();
    // Math.pow is applied per element, e.g. [2,3] to the power 2 gives [4.0,9.0].
    return apply(v -> Math.pow(v, value));
  }

  public OlapDoubleVectorEntity power(OlapDoubleVectorEntity other) {
    return apply(other, Math::pow);
  }

  @Override
  public String asString() {
    return Arrays.toString(values);
  }

  @Override
  public double[] asValue() {
    return values;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return double[].class;
  }

  @Override
  protected boolean doIsConvertibleToJavaType(Class target) {
    return double[].class.equals(target) || target.isAssignableFrom(String.class);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClass) {
    if (double[].class.equals(expectedClass)) {
      // Unlike asValue and toTidyTableValue, this conversion returns a copy, so the caller may
      // modify it.
      return values.clone();
    }
    return expectedClass.isAssignableFrom(String.class) ? asString() : null;
  }

  @Override
  public int getOperatorIndex() {
    return operatorIndex;
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    // The vector is written as [a,b,c] with no spaces, and each element is written the way a
    // single OlapNumericEntity writes itself.
    writer.write("[");
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        writer.write(",");
      }
      new OlapNumericEntity(values[i]).write(writer);
    }
    writer.write("]");
    return writer;
  }

  @Override
  public Object toTidyTableValue() {
    return values;
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return OlapScalarEntityTidyType.LIST;
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueSubType() {
    return OlapScalarEntityTidyType.NUMERIC;
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public boolean equals(Object o) {
    // Only the values are compared; the ordered flag and the row tuples of the labelled subclass
    // play no part.
    return this == o || (o instanceof OlapDoubleVectorEntity other && Arrays.equals(values, other.values));
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values);
  }
}
