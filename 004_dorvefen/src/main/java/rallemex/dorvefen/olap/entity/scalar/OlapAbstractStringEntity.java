/*
 * A scalar holding a text value, typed as a string for XMLA, Google visualization and tidy tables.
 * Every formatting method returns the text unchanged. Numeric conversion parses the text only when
 * asked. sum concatenates through the subclass's create, so the result keeps the subclass type.
 * Equality requires the same runtime class and equal text.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractStringEntity<T extends OlapAbstractStringEntity<T>> extends OlapAbstractScalarEntity<T> {
  public static final String          FRIENDLY_NAME = "string";
  /**
   * Computed once at class load and reported by every string subclass through getOperatorIndex.
   */
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapAbstractStringEntity.class);

  private final String  value;

  public OlapAbstractStringEntity(String value) {
    this.value        = value;
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.STRING;
  }

  public String value() {
    return value;
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    return CdXmlaSchemaType.DBTYPE_WSTR;
  }

  @Override
  public String asXmlaString() {
    return asString();
  }

  @Override
  public String asString() {
    return value;
  }

  @Override
  public String asValue() {
    return value;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return String.class;
  }

  @Override
  public boolean doIsConvertibleToJavaType(Class target) {
    // isAssignableFrom(String.class) accepts String and its supertypes, such as Object or
    // CharSequence. The numeric types are accepted without checking whether the text parses.
    return target.isAssignableFrom(String.class)               ||
           Double.class       .equals(target) ||
           double .class      .equals(target) ||
           Long   .class      .equals(target) ||
           long   .class      .equals(target) ||
           Float  .class      .equals(target) ||
           float  .class      .equals(target) ||
           Integer.class      .equals(target) ||
           int    .class      .equals(target);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClazz) {
    // Parsing happens only here. "12" gives 12.0 for double and 12 for int, while "1.5" for int or
    // "abc" for any number throws NumberFormatException. Any other target, such as Boolean, yields
    // null.
    if (expectedClazz.isAssignableFrom(String.class)) {
      return value;
    }
    else if ((expectedClazz == double.class) || (expectedClazz == Double.class)) {
      return Double.parseDouble(value);
    }
    else if ((expectedClazz == long.class) || (expectedClazz == Long.class)) {
      return Long.parseLong(value);
    }
    else if ((expectedClazz == float.class) || (expectedClazz == Float.class)) {
      return Float.parseFloat(value);
    }
    else if ((expectedClazz == int.class) || (expectedClazz == Integer.class)) {
      return Integer.parseInt(value);
    }

    return null;
  }

  @Override
  public int getOperatorIndex() {
    return operatorIndex;
  }

  @Override
  public String javaFormat(GFCellPropertyEvalContext context,
                           Locale                    locale,
                           String                    pattern) {
    // The pattern is ignored, and the raw text comes back.
    return value;
  }

  @Override
  public String excelFormat(GFCellPropertyEvalContext context,
                            Locale locale,
                            String format) {
    return value;
  }

  @Override
  public @Nullable ValueType gviValueType() {
    return ValueType.TEXT;
  }

  @Override
  public TableCell gviTableCell() {
    return new TableCell(value);
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    return writer.writeString(value);
  }

  @Override
  public Object toTidyTableValue() {
    return value;
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return OlapScalarEntityTidyType.CHARACTER;
  }

  @Override
  public @Nullable Number toLatLongValue() {
    // Text that does not parse as a double, such as "north", gives null rather than an exception,
    // since any RuntimeException is caught.
    try {
      return Double.parseDouble(value);
    }
    catch (RuntimeException ignored) {
      return null;
    }
  }

  public OlapScalarEntity sum(OlapAbstractStringEntity other) {
    // Example: "ab" summed with "cd" gives create("abcd"), built by the concrete subclass.
    return create(value + other.value);
  }

  protected abstract OlapAbstractStringEntity create(String text);

  public boolean isExcelFormatString() {
    return false;
  }

  public boolean isJavaFormatString() {
    return false;
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public String toString() {
    return value;
  }

  @Override
  public OlapScalarEntity asConstant() {
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Two string subclasses holding the same text are not equal, because the runtime classes must
    // match. hashCode uses only the text, which stays consistent with this.
    if ((o == null) || (getClass() != o.getClass())) return false;

    OlapAbstractStringEntity<?> that = (OlapAbstractStringEntity<?>) o;

    return value.equals(that.value);
  }

  @Override
  public boolean isStringForOperator() {
    // Makes operators treat values of this type as strings, overriding the base class's false.
    return true;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
