package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

/**
 * The locales offered by the reporting, sorted by caption.
 */
@SuppressWarnings("unused")
public class UxReportingLocaleInfos extends UxActionResult {

  /**
   * The list is kept as given. This class does not sort it.
   */
  private final List<UxReportingLocaleInfo> locales;

  public UxReportingLocaleInfos(List<UxReportingLocaleInfo> locales) {
    this.locales = locales;
  }
}
