/*
 * A boolean scalar with two shared instances, TRUE and FALSE, handed out by value(boolean) because
 * the constructor is private. It maps to XMLA DBTYPE_BOOL, Google visualization BOOLEAN and tidy
 * LOGICAL, and converts to numbers as 1 or 0.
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

public class OlapBooleanEntity extends OlapAbstractScalarEntity<OlapBooleanEntity> {
  public static final String            FRIENDLY_NAME = "boolean";
  /**
   * These two are the only instances this class creates. equals still compares class and value
   * rather than identity.
   */
  public static final OlapBooleanEntity TRUE          = new OlapBooleanEntity(true);
  public static final OlapBooleanEntity FALSE         = new OlapBooleanEntity(false);
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapBooleanEntity.class);

  private final boolean value;

  private OlapBooleanEntity(boolean value) {
    this.value = value;
  }

  public static OlapBooleanEntity value(boolean value) {
    return  value ? TRUE : FALSE;
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.BOOLEAN;
  }

  public boolean value() {
    return value;
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    return CdXmlaSchemaType.DBTYPE_BOOL;
  }

  @Override
  public String asXmlaString() {
    return asString();
  }

  @Override
  public String asString() {
    return String.valueOf(value);
  }

  @Override
  public Boolean asValue() {
    return value;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    // Reports the primitive boolean type, not the Boolean wrapper.
    return boolean.class;
  }

  @Override
  public boolean doIsConvertibleToJavaType(Class target) {
    // Accepts boolean, long and int in both primitive and wrapper form, plus String and its
    // supertypes.
    return Boolean.class.equals(target) ||
           boolean.class.equals(target) ||
           Long   .class.equals(target) ||
           long   .class.equals(target) ||
           Integer.class.equals(target) ||
           int    .class.equals(target) ||
           target.isAssignableFrom(String.class);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClazz) {
    // For long, int, double and float targets, true becomes 1L, 1, 1.0 or 1.0f and false becomes
    // zero. A String target gets "true" or "false", and any other type gets null.
    if ((expectedClazz == boolean.class) || (expectedClazz == Boolean.class)) {
      return value;
    }
    else if ((expectedClazz == long.class) || (expectedClazz == Long.class)) {
      return value ? 1L : 0L;
    }
    else if ((expectedClazz == int.class) || (expectedClazz == Integer.class)) {
      return value ? 1 : 0;
    }
    else if ((expectedClazz == double.class) || (expectedClazz == Double.class)) {
      return value ? 1d : 0d;
    }
    else if ((expectedClazz == float.class) || (expectedClazz == Float.class)) {
      return value ? 1f : 0f;
    }
    else if (expectedClazz.isAssignableFrom(String.class)) {
      return asString();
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
    // The boolean is the only format argument, so "%b" or "%s" yields "true" or "false". A pattern
    // such as "%d", which needs another argument type, makes String.format throw.
    String formatted = String.format(locale, pattern, value);

    return formatted;
  }

  @Override
  public String excelFormat(GFCellPropertyEvalContext context,
                            Locale locale,
                            String format) {
    // The format string is ignored. The Excel form is capitalized, unlike asString, which gives
    // lower case.
    return value ? "True" : "False";
  }

  @Override
  public TableCell gviTableCell() {
    return new TableCell(value);
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    return writer.writeBoolean(value);
  }

  @Override
  public Object toTidyTableValue() {
    return value;
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return OlapScalarEntityTidyType.LOGICAL;
  }

  @Override
  public ValueType gviValueType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public OlapScalarEntity asConstant() {
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    OlapBooleanEntity that = (OlapBooleanEntity) o;

    return value == that.value;
  }

  @Override
  public int hashCode() {
    // Returns 1 for true and 0 for false, matching equals, which compares only the boolean.
    return value ? 1 : 0;
  }
}
