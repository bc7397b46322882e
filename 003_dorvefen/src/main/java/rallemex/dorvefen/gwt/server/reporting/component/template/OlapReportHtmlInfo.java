/*
 * Holds three immutable flags that describe the requested report template; the two-argument
 * constructor sets help to false.
 */
package rallemex.dorvefen.gwt.server.reporting.component.template;

public class OlapReportHtmlInfo {

  private final boolean wmf;
  private final boolean dev;
  private final boolean help;

  public OlapReportHtmlInfo(boolean wmf, boolean dev) {
    this(wmf, dev, false);
  }

  public OlapReportHtmlInfo(boolean wmf, boolean dev, boolean help) {
    this.wmf = wmf;
    this.dev = dev;
    this.help = help;
  }

  public boolean isMF() {
    return wmf;
  }

  public boolean isHelp() {
    return help;
  }

  public boolean isDev() {
    return dev;
  }
}
