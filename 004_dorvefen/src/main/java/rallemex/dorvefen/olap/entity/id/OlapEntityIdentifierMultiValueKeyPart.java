package rallemex.dorvefen.olap.entity.id;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import org.jetbrains.annotations.Nullable;

public class OlapEntityIdentifierMultiValueKeyPart extends OlapEntityIdentifierKeyPart {
  private static final long serialVersionUID = 1L;

  private final String[] values;

  public OlapEntityIdentifierMultiValueKeyPart(String[] values) {
    this.values = values;
  }

  @Override
  public int getValueCount() {
    return values.length;
  }

  @Override
  public String[] getValues() {
    return values;
  }

  /**
   * The values converted to the key types; null when one of them can not be converted.
   */
  @Nullable
  public Comparable[] getJavaNativeValues(OlapBuilderInputType[] types) {
    // The types array needs an entry for each value. A shorter one throws an index exception,
    // which is a RuntimeException and so also gives null.
    Comparable[] converted = new Comparable[values.length];
    try {
      for (int i = 0; i < values.length; i++) {
        converted[i] = types[i].toJavaNativeValue(null, values[i]);
      }
    } catch (RuntimeException ex) {
      return null;
    }
    return converted;
  }

  @Override
  public String asMdxString() {
    StringBuilder sb = new StringBuilder();
    for (String value : values) {
      // Values are written as given, without escaping, e.g. {2010, Q1} gives &[2010]&[Q1].
      sb.append("&[").append(value).append(']');
    }
    return sb.toString();
  }
}
