/*
 * Read access to one row of a table or view, with typed getters that turn the raw Comparable from
 * get into Integer, Long, Double, String, Joda dates or lists, each by column name or by column
 * definition. Numeric, date-time and list getters go through checkType, which passes null through
 * and otherwise throws a RuntimeException naming the column and table when the class does not fit.
 * The arithmetic helpers build on getAsDouble.
 */
package rallemex.dorvefen.pub.view;

import rallemex.common.collection.CdIComparableList;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public interface IOlapReadOnlyDataRow {

  IOlapDataTableDef getTableDef();

  Comparable get(IOlapColumnDef columnDef);

  Comparable get(String columnName);

  default Integer getAsInteger(String columnName) {
    final Comparable value = get(columnName);
    // intValue narrows the stored number, so a Double 2.7 gives 2 and a Long beyond the int range
    // wraps.
    return value == null ? null : checkNumber(columnName, (Number) value).intValue();
  }

  default Number checkNumber(String columnName, Number value) {
    return checkType(Number.class, columnName, value);
  }

  default Long getAsLong(String columnName) {
    final Comparable value = get(columnName);
    return value == null ? null : checkNumber(columnName, (Number) value).longValue();
  }

  default Double getAsDouble(String columnName) {
    final Comparable value = get(columnName);
    return value == null ? null : checkNumber(columnName, (Number) value).doubleValue();
  }

  default LocalDate getAsDate(String columnName) {
    final Comparable value = get(columnName);
    return toLocalDate(value);
  }

  default LocalDateTime getAsDateTime(String columnName) {
    final Comparable value = get(columnName);
    return toLocalDateTime(columnName, value);
  }

  default <T extends Comparable> CdIComparableList<T> getAsArray(String columnDef) {
    final Comparable value = get(columnDef);
    // Only the class is checked, not the element type T, so the cast to the caller's element type
    // is unchecked.
    return checkType(CdIComparableList.class, columnDef, (CdIComparableList) value);
  }

  default String getAsString(String columnName) {
    final Comparable value = get(columnName);
    // Any non-null value is accepted and its toString gives the text, so an Integer 5 becomes "5".
    return value == null ? null : value.toString();
  }

  default Integer getAsInteger(IOlapColumnDef columnDef) {
    final Comparable value = get(columnDef);
    return value == null ? null : checkNumber(columnDef.getName(), (Number) value).intValue();
  }

  default Long getAsLong(IOlapColumnDef columnDef) {
    final Comparable value = get(columnDef);
    return value == null ? null : checkNumber(columnDef.getName(), (Number) value).longValue();
  }

  default Double getAsDouble(IOlapColumnDef columnDef) {
    final Comparable value = get(columnDef);
    return value == null ? null : checkNumber(columnDef.getName(), (Number) value).doubleValue();
  }

  default String getAsString(IOlapColumnDef columnDef) {
    final Comparable value = get(columnDef);
    return value == null ? null : value.toString();
  }

  default LocalDate getAsDate(IOlapColumnDef columnDef) {
    final Comparable value = get(columnDef);
    return toLocalDate(value);
  }

  default LocalDateTime getAsDateTime(IOlapColumnDef columnDef) {
    final Comparable value = get(columnDef);
    return toLocalDateTime(columnDef.getName(), value);
  }

  default <T extends Comparable> CdIComparableList<T> getAsArray(IOlapColumnDef columnDef) {
    final Comparable value = get(columnDef);
    return checkType(CdIComparableList.class, columnDef.getName(), (CdIComparableList) value);
  }

  default Comparable toValue(IOlapColumnDef columnDef, Comparable value) {
    return columnDef.getType().toJavaNativeValue(columnDef.getName(), value);
  }

  /**
   * A LocalDate is returned as is and a LocalDateTime is cut to its date; anything else goes to
   * Joda's LocalDate(Object) constructor, which throws IllegalArgumentException for a type it has
   * no converter for.
   */
  default LocalDate toLocalDate(Comparable value) {
    if (value == null) {
      return null;
    } else if (value instanceof LocalDate) {
      return (LocalDate) value;
    } else if (value instanceof LocalDateTime) {
      return ((LocalDateTime) value).toLocalDate();
    } else {
      return new LocalDate(value);
    }
  }

  default LocalDateTime toLocalDateTime(String columnName, Comparable value) {
    // Unlike toLocalDate, nothing is converted here: the stored value has to be a LocalDateTime
    // already.
    return checkType(LocalDateTime.class, columnName, (LocalDateTime) value);
  }

  /**
   * Widens a LocalDate to midnight of that day and hands any other non-null value to Joda's
   * LocalDateTime(Object) constructor.
   */
  private static LocalDateTime _toLocalDateTime(Comparable value) {
    if (value == null) {
      return null;
    } else if (value instanceof LocalDateTime) {
      return (LocalDateTime) value;
    } else if (value instanceof LocalDate) {
      return ((LocalDate) value).toLocalDateTime(LocalTime.MIDNIGHT);
    } else {
      return new LocalDateTime(value);
    }
  }

  // Arithmetic helpers on double values: mult and div return null when an operand is missing,
  // plus and minus treat a single missing operand as 0.
  default Double mult(String col1, String col2) {
    return mult(getAsDouble(col1), getAsDouble(col2));
  }

  default Double div(String col1, String col2) {
    return div(getAsDouble(col1), getAsDouble(col2));
  }

  default Double plus(String col1, String col2) {
    return plus(getAsDouble(col1), getAsDouble(col2));
  }

  default Double minus(String col1, String col2) {
    return minus(getAsDouble(col1), getAsDouble(col2));
  }

  default Double div(Double v1, Double v2) {
    // Plain double division, so div(1.0, 0.0) gives Infinity and div(0.0, 0.0) gives NaN rather
    // than null.
    return (v1 == null || v2 == null) ? null : v1 / v2;
  }

  default Double mult(Double v1, Double v2) {
    return (v1 == null || v2 == null) ? null : v1 * v2;
  }

  default Double plus(Double v1, Double v2) {
    return (v1 == null && v2 == null) ? null : nullAsZero(v1) + nullAsZero(v2);
  }

  default Double minus(Double v1, Double v2) {
    // With one operand missing it counts as 0, so minus(null, 2.0) gives -2.0.
    return (v1 == null && v2 == null) ? null : nullAsZero(v1) - nullAsZero(v2);
  }

  default double nullAsZero(Double v1) {
    return v1 == null ? 0 : v1;
  }

  /**
   * Generic only so a caller can use it in return position for any type; it always throws and
   * never returns.
   */
  default <T> T throwException(String mess) {
    final IOlapDataTableDef tableDef = getTableDef();
    throw new RuntimeException(mess + " in view/table '" + (tableDef == null ? "<MISSING>" : tableDef.getName()) + "'");
  }

  default <T> T checkType(Class<T> type, String columnName, T value) {
    if (value == null) {
      return null;
    } else if (type.isAssignableFrom(value.getClass())) {
      return value;
    } else {
      return throwException("Cast exception for column '" + columnName + "'. Expected type " + type.getSimpleName()
              + " got " + value.getClass().getSimpleName());
    }
  }

}
