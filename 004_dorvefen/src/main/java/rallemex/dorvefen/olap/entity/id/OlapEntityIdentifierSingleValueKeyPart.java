package rallemex.dorvefen.olap.entity.id;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import org.jetbrains.annotations.Nullable;

public class OlapEntityIdentifierSingleValueKeyPart extends OlapEntityIdentifierKeyPart {
  private static final long serialVersionUID = 1L;

  private final String value;

  public OlapEntityIdentifierSingleValueKeyPart(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public int getValueCount() {
    return 1;
  }

  @Override
  public String[] getValues() {
    // Returns a new array on each call, so callers can not change the value.
    return new String[]{value};
  }

  /**
   * The value converted to the key type; null when it can not be converted (i.e. no member can
   * have that key).
   */
  @Nullable
  public Comparable getJavaNativeValue(OlapBuilderInputType type) {
    try {
      // The conversion gets no location. Any RuntimeException it throws, such as a failed number
      // parse, gives null.
      return type.toJavaNativeValue(null, value);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  @Override
  public String asMdxString() {
    return "&[" + value + "]";
  }
}
