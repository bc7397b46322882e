package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Objects;

/**
 * A value returned by a Java function that is not a known scalar (kept as is, shown as its string
 * form).
 */
public class OlapWrappedEntity extends OlapBaseArrayEntity {
  private static final long serialVersionUID = 1L;

  public static int operatorIndex = OlapScalarOperators.createIndex(OlapWrappedEntity.class);

  /**
   * Transient, so the wrapped value is null after Java deserialization.
   */
  private final transient Object value;

  public OlapWrappedEntity(Object value) {
    this.value = value;
  }

  @Override
  public String asString() {
    // String.valueOf turns a null value into the text "null".
    return String.valueOf(value);
  }

  @Override
  public Object asValue() {
    return value;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    // Throws NullPointerException when the wrapped value is null.
    return value.getClass();
  }

  @Override
  protected boolean doIsConvertibleToJavaType(Class target) {
    // A null value is an instance of no class, so only String and its supertypes remain
    // convertible.
    return target.isInstance(value) || target.isAssignableFrom(String.class);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClass) {
    // This check comes before the string form, so a request for Object returns the value itself.
    if (expectedClass.isInstance(value)) {
      return value;
    }
    return expectedClass.isAssignableFrom(String.class) ? asString() : null;
  }

  @Override
  public int getOperatorIndex() {
    return operatorIndex;
  }

  @Override
  public Object toTidyTableValue() {
    return asString();
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return OlapScalarEntityTidyType.CHARACTER;
  }

  @Override
  public String getFriendlyTypeName() {
    return "object";
  }

  @Override
  public boolean equals(Object o) {
    // Tolerates null: two wrappers of null are equal, and hashCode gives 0 for them.
    return this == o || (o instanceof OlapWrappedEntity other && Objects.equals(value, other.value));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }
}
