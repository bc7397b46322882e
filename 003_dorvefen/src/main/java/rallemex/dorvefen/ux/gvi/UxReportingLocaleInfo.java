package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * One locale offered by the reporting: its name, caption and number separators (short field
 * names keep the reply small).
 */
@SuppressWarnings("unused")
public class UxReportingLocaleInfo implements UxSerializable {

  /**
   * internal name (e.g. fr_CH)
   */
  public final String n;
  /**
   * caption
   */
  public final String c;
  /**
   * decimal separator
   */
  public final String d;
  /**
   * thousand separator
   */
  public final String t;

  /**
   * The arguments map in order to n, c, d and t. These field names are what the reply carries.
   */
  public UxReportingLocaleInfo(String name, String caption, String decimalSeparator, String thousandSeparator) {
    this.n = name;
    this.c = caption;
    this.d = decimalSeparator;
    this.t = thousandSeparator;
  }
}
