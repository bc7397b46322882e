package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;

/**
 * Key made of several comparable values as given (composite key).
 */
public class OlapMultiValueRegularMemberKey extends OlapMultiValueMemberKey {
  private final OlapBuilderInputType[] types;
  private final Comparable[] values;

  OlapMultiValueRegularMemberKey(OlapBuilderInputType[] types, Comparable[] values) {
    this.types = types;
    this.values = values;
  }

  @Override
  public OlapBuilderInputType[] getTypes() {
    return types;
  }

  @Override
  public Comparable[] getValues() {
    return values;
  }

  /**
   * The values joined with ", " (e.g. "2010, Q1").
   */
  @Override
  public OlapScalarEntity asScalarEntity() {
    StringBuilder sb = new StringBuilder();
    // With no values the result is an empty string.
    for (int idx = 0; idx < values.length; idx++) {
      if (idx > 0) {
        sb.append(", ");
      }
      sb.append(asScalarEntity(idx).asString());
    }
    return new OlapStringEntity(sb.toString());
  }

  @Override
  public OlapMemberKey toUpperCase() {
    Comparable[] upper = null;
    for (int idx = 0; idx < values.length; idx++) {
      // Types and values are parallel arrays, so types must be at least as long as values.
      if (types[idx].isString() && values[idx] != null) {
        if (upper == null) {
          // The array is cloned only on the first string value, so a key with no string value
          // returns itself.
          upper = values.clone();
        }
        upper[idx] = values[idx].toString().toUpperCase();
      }
    }
    return upper == null ? this : new OlapMultiValueRegularMemberKey(types, upper);
  }
}
