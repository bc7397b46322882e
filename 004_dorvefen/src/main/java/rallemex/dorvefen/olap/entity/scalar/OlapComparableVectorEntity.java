package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.ArrayList;
import java.util.List;

/**
 * A vector of comparable values (e.g. strings); vectors are compared value by value and can be
 * subtracted (the values of the other one are removed).
 */
public class OlapComparableVectorEntity extends OlapBaseArrayEntity {
  private static final long serialVersionUID = 1L;

  public static final String FRIENDLY_NAME = "vector";

  /**
   * Vectors larger than that are rendered (e.g. in pivot table cells) by their size only.
   */
  public static int SMALL_CONTENT_MAX_SIZE = 10;

  public static int operatorIndex = OlapScalarOperators.createIndex(OlapComparableVectorEntity.class);

  private final List<Comparable> values;
  private final boolean ordered;

  public OlapComparableVectorEntity(List<Comparable> values, boolean ordered) {
    this.values = values;
    this.ordered = ordered;
  }

  public List<Comparable> values() {
    return values;
  }

  public int length() {
    return values.size();
  }

  /**
   * Compares value by value; the shorter vector first when one is the start of the other.
   */
  @SuppressWarnings("unchecked")
  public int compare(OlapComparableVectorEntity other) {
    // For example, [a, b] sorts before [a, b, c], and [a, c] sorts after [a, b, c].
    int size = Math.min(values.size(), other.values.size());
    for (int i = 0; i < size; i++) {
      int cmp = values.get(i).compareTo(other.values.get(i));
      if (cmp != 0) {
        return cmp;
      }
    }
    return Integer.compare(values.size(), other.values.size());
  }

  public OlapComparableVectorEntity minus(OlapComparableVectorEntity other) {
    List<Comparable> res = new ArrayList<>(values);
    // removeAll drops every occurrence of each value of other, by equals: [a, b, a, c] minus [a]
    // gives [b, c]. The ordered flag is kept.
    res.removeAll(other.values);
    return new OlapComparableVectorEntity(res, ordered);
  }

  public OlapComparableVectorEntity minus(OlapStringEntity value) {
    List<Comparable> res = new ArrayList<>(values);
    // Values match on their string form, so a non-string value whose text equals the string is
    // removed too.
    res.removeIf(v -> v.toString().equals(value.asString()));
    return new OlapComparableVectorEntity(res, ordered);
  }

  @Override
  public String asString() {
    // For example, 12 values give "[12 values]" with the default limit of 10.
    return values.size() <= SMALL_CONTENT_MAX_SIZE ? values.toString() : "[" + values.size() + " values]";
  }

  @Override
  public List<Comparable> asValue() {
    return values;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return List.class;
  }

  @Override
  protected boolean doIsConvertibleToJavaType(Class target) {
    return target.isAssignableFrom(List.class) || target.isAssignableFrom(String.class);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClass) {
    if (expectedClass.isAssignableFrom(List.class)) {
      // The held list itself is returned, not a copy.
      return values;
    }
    return expectedClass.isAssignableFrom(String.class) ? asString() : null;
  }

  @Override
  public int getOperatorIndex() {
    return operatorIndex;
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
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use the values only; the ordered flag is ignored.
    return this == o || (o instanceof OlapComparableVectorEntity other && values.equals(other.values));
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }
}
