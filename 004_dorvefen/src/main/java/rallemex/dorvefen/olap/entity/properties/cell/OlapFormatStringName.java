package rallemex.dorvefen.olap.entity.properties.cell;

import org.jetbrains.annotations.Nullable;

/**
 * The standard (named) format strings, with their Excel equivalent when there is one.
 */
public enum OlapFormatStringName {
  /**
   * Currency and Standard share one Excel format, so the Excel format does not map back to a
   * single standard name.
   */
  GENERAL_NUMBER("General Number", "General"),
  CURRENCY("Currency", "#,##0.00"),
  FIXED("Fixed", "0.00"),
  STANDARD("Standard", "#,##0.00"),
  PERCENT("Percent", "0.00%"),
  SCIENTIFIC("Scientific", "0.00E+00"),
  /**
   * The boolean formats have no Excel data format.
   */
  YES_NO("Yes/No", null),
  TRUE_FALSE("True/False", null),
  ON_OFF("On/Off", null),
  GENERAL_DATE("General Date", "yyyy-mm-dd hh:mm:ss"),
  LONG_DATE("Long Date", "dddd, mmmm d, yyyy"),
  MEDIUM_DATE("Medium Date", "dd-mmm-yy"),
  SHORT_DATE("Short Date", "yyyy-mm-dd"),
  LONG_TIME("Long Time", "hh:mm:ss AM/PM"),
  MEDIUM_TIME("Medium Time", "hh:mm AM/PM"),
  SHORT_TIME("Short Time", "hh:mm");

  private final String standardName;
  @Nullable
  private final String excelDataFormat;

  OlapFormatStringName(String standardName, @Nullable String excelDataFormat) {
    this.standardName = standardName;
    this.excelDataFormat = excelDataFormat;
  }

  /**
   * Null when Excel has no equivalent data format.
   */
  @Nullable
  public String getExcelDataFormat() {
    return excelDataFormat;
  }

  /**
   * The standard format of that name (ignoring case); null when not a standard name.
   */
  @Nullable
  public static OlapFormatStringName fromStandardName(@Nullable String name) {
    if (name != null) {
      for (OlapFormatStringName value : values()) {
        // Surrounding spaces of the given name are ignored; e.g. " percent " matches PERCENT.
        if (value.standardName.equalsIgnoreCase(name.trim())) {
          return value;
        }
      }
    }
    return null;
  }
}
