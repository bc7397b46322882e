/*
 * Base class for building a print command line. It holds optional zoom and dpi strings, appends
 * them as --zoom and --dpi arguments when non-empty, and fills the _IC3_ZOOM_ and _IC3_DPI_
 * placeholders in HTML. It also converts measurement strings to inches. Subclasses supply the
 * argument lists, body-size handling, paper size and a debug wait time.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenPrintJobCommandLine {

  @Nullable
  private final String zoom;
  @Nullable
  private final String dpi;

  public DorveFenPrintJobCommandLine(@Nullable String zoom, @Nullable String dpi) {
    this.zoom = zoom;
    this.dpi  = dpi;
  }

  public boolean isMF() { return false; }

  public void print() {}

  /**
   * No separator is added before the UUID, so listeningUrl must end with one. For example, "base/"
   * with uuid "u1" and action "printReport" gives "base/u1/command?action=printReport".
   */
  public String getChromeNavigateURL(String listeningUrl, String uuid, String actionName) {
    return listeningUrl + uuid + "/command?action=" + actionName;
  }

  abstract public List<String> setupReportCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf);

  abstract public List<String> setupTestPageCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf);

  protected void setupZoom(List<String> commands) {
    if (CdStringUtils.isNotEmpty(zoom)) {
      commands.add("--zoom");
      commands.add(zoom);
    }
  }

  protected void setupDpi(List<String> commands) {
    if (CdStringUtils.isNotEmpty(dpi)) {
      commands.add("--dpi");
      commands.add(dpi);
    }
  }

  abstract public String processBodySize(String html);

  /**
   * replaceAll treats the placeholder as a regular expression and the value as a replacement
   * string. Missing values are written as a readable "undefined" note instead of being left blank.
   */
  public String processOthers(String html) {
    String zoom_ = zoom;
    if (zoom_ == null || CdStringUtils.isEmpty(zoom_)) zoom_ = "undefined (default value is used)";
    html = html.replaceAll("_IC3_ZOOM_", zoom_);

    String dpi_ = dpi;
    if (dpi_ == null || CdStringUtils.isEmpty(dpi_)) dpi_ = "undefined (default value is used)";
    html = html.replaceAll("_IC3_DPI_", dpi_);

    return html;
  }

  /**
   * A non-empty zoom is parsed directly, so a non-numeric zoom throws NumberFormatException here.
   */
  public Double scale() { return CdStringUtils.isEmpty(zoom) ? null : Double.valueOf(zoom); }

  abstract public Double paperWidthInches();

  abstract public Double paperHeightInches();

  public Double marginTopInches() { return null; }

  public Double marginBottomInches() { return null; }

  public Double marginLeftInches() { return null; }

  public Double marginRightInches() { return null; }

  /**
   * Converts by suffix: "25.4mm" gives about 1.0, "2.54cm" about 1.0, and "2in" gives 2.0, while a
   * bare "3" is read as 3 inches. Null, or a number that does not parse, gives null.
   */
  public static Double valueToInches(String value) {
    try {
      if (value == null) return null;

      if (value.endsWith("mm")) return 0.0393701d * Double.valueOf(value.substring(0, value.length() - 2));
      if (value.endsWith("cm")) return 0.393701d * Double.valueOf(value.substring(0, value.length() - 2));
      if (value.endsWith("in")) return Double.valueOf(value.substring(0, value.length() - 2));

      // no unit: assume inches
      return Double.valueOf(value);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public abstract int getDebugWaitTime();
}
