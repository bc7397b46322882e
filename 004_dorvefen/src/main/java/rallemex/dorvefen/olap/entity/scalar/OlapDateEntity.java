package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.DateValue;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * A date value (Joda LocalDate).
 */
public class OlapDateEntity extends OlapAbstractScalarEntity<OlapDateEntity> {
  private static final long serialVersionUID = 1L;

  public static final String FRIENDLY_NAME = "date";
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapDateEntity.class);

  private final LocalDate value;

  public OlapDateEntity(LocalDate value) {
    this.value = value;
  }

  public OlapDateEntity(Date value) {
    this(LocalDate.fromDateFields(value));
  }

  public LocalDate value() {
    return value;
  }

  /**
   * The number of days between both dates.
   */
  public OlapNumericEntity minus(OlapDateEntity other) {
    // Positive when this date is after other; whole days only.
    return new OlapNumericEntity((long) org.joda.time.Days.daysBetween(other.value, value).getDays());
  }

  /**
   * The date the given number of days before.
   */
  public OlapDateEntity minus(OlapNumericEntity days) {
    // A negative count moves the date forward; days is turned into an int first.
    return new OlapDateEntity(value.minusDays(days.intValue()));
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.DATE;
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    return CdXmlaSchemaType.DBTYPE_DATE;
  }

  @Override
  public String asXmlaString() {
    // XMLA gets the plain ISO form: year, month and day.
    return value.toString("yyyy-MM-dd");
  }

  @Override
  public String asString() {
    return value.toString();
  }

  @Override
  public LocalDate asValue() {
    return value;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return LocalDate.class;
  }

  @Override
  public boolean doIsConvertibleToJavaType(Class target) {
    return LocalDate.class.equals(target) || Date.class.equals(target) || target.isAssignableFrom(String.class);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClazz) {
    // LocalDate and Date must match exactly; String also covers any of its supertypes, such as
    // Object or CharSequence.
    if (expectedClazz == LocalDate.class) {
      return value;
    }
    else if (expectedClazz == Date.class) {
      return value.toDate();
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
  public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
    return value.toString(pattern, locale);
  }

  @Override
  public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
    // The Excel format is not applied; the plain string is returned.
    return asString();
  }

  @Override
  public TableCell gviTableCell() {
    // Joda months run from 1 to 12, while GVI date values take months from 0, hence the - 1.
    return new TableCell(new DateValue(value.getYear(), value.getMonthOfYear() - 1, value.getDayOfMonth()));
  }

  @Override
  public ValueType gviValueType() {
    return ValueType.DATE;
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    return writer.writeString(asString());
  }

  @Override
  public Object toTidyTableValue() {
    // LocalDate.toDate() gives midnight of that day in the JVM default time zone.
    return value.toDate();
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return OlapScalarEntityTidyType.DATETIME;
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public OlapScalarEntity asConstant() {
    // The value is final and immutable, so the entity is its own constant.
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof OlapDateEntity that && value.equals(that.value));
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return asString();
  }
}
