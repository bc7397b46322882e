package rallemex.dorvefen.pub.view;

import rallemex.dorvefen.builder.type.IOlapBuilderInputTypeConverter;

import org.jetbrains.annotations.Nullable;

/**
 * The type of a view column.
 */
public interface IOlapDataType {

  IOlapBuilderInputTypeConverter getTypeConverter();

  /**
   * toJavaNativeValue returns a raw Comparable whose class depends on this type, so compare only
   * values of one column.
   */
  boolean isString();

  /**
   * The value converted to the Java type of the column (e.g. a String to a Double).
   */
  Comparable toJavaNativeValue(String columnName, @Nullable Object inputValue);
}
