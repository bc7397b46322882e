package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.DateTimeValue;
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
import org.joda.time.LocalDateTime;

/**
 * A datetime value (Joda LocalDateTime).
 */
public class OlapDateTimeEntity extends OlapAbstractScalarEntity<OlapDateTimeEntity> {
  private static final long serialVersionUID = 1L;

  public static final String FRIENDLY_NAME = "datetime";
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapDateTimeEntity.class);

  private final LocalDateTime value;

  public OlapDateTimeEntity(LocalDateTime value) {
    this.value = value;
  }

  public OlapDateTimeEntity(Date value) {
    this(LocalDateTime.fromDateFields(value));
  }

  public LocalDateTime value() {
    return value;
  }

  /**
   * The (fractional) number of days between both date-times.
   */
  public OlapNumericEntity minus(OlapDateTimeEntity other) {
    // Both sides go through toDate(), in the JVM default time zone, so a daylight-saving change
    // between them shifts the result by the hour gained or lost.
    long millis = value.toDate().getTime() - other.value.toDate().getTime();
    // For example, 36 hours give 129_600_000 ms / 86_400_000 = 1.5 days.
    return new OlapNumericEntity(millis / 86_400_000.0d);
  }

  /**
   * The date-time the given (fractional) number of days before.
   */
  public OlapDateTimeEntity minus(OlapNumericEntity days) {
    double count = days.doubleValue();
    // The cast truncates toward zero: 1.5 gives 1 day and 43_200_000 ms, while -1.5 gives -1 day
    // and -43_200_000 ms, that is, 1.5 days later.
    int wholeDays = (int) count;
    // The fraction is under one day, so the millis fit in an int.
    int millis = (int) Math.round((count - wholeDays) * 86_400_000.0d);
    return new OlapDateTimeEntity(value.minusDays(wholeDays).minusMillis(millis));
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.DATETIME;
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    // Same XMLA type as a date; the time is carried only in the string form.
    return CdXmlaSchemaType.DBTYPE_DATE;
  }

  @Override
  public String asXmlaString() {
    // Seconds only: the milliseconds are dropped from the XMLA string.
    return value.toString("yyyy-MM-dd'T'HH:mm:ss");
  }

  @Override
  public String asString() {
    return value.toString();
  }

  @Override
  public LocalDateTime asValue() {
    return value;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return LocalDateTime.class;
  }

  @Override
  public boolean doIsConvertibleToJavaType(Class target) {
    return LocalDateTime.class.equals(target) || Date.class.equals(target) || target.isAssignableFrom(String.class);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClazz) {
    if (expectedClazz == LocalDateTime.class) {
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
    return asString();
  }

  @Override
  public TableCell gviTableCell() {
    // GVI months start at 0, Joda months at 1.
    return new TableCell(new DateTimeValue(value.getYear(), value.getMonthOfYear() - 1, value.getDayOfMonth(), value.getHourOfDay(), value.getMinuteOfHour(), value.getSecondOfMinute(), value.getMillisOfSecond()));
  }

  @Override
  public ValueType gviValueType() {
    return ValueType.DATETIME;
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    return writer.writeString(asString());
  }

  @Override
  public Object toTidyTableValue() {
    // Converted in the JVM default time zone.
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
    // The value is immutable, so no separate constant is needed.
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof OlapDateTimeEntity that && value.equals(that.value));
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
