package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.common;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * Whether a monitoring command succeeded.
 */
public class GwtMonitoringQueryStatus implements GwtInfo {
  private static final long serialVersionUID = 2209815613350932371L;

  private boolean ok;

  /**
   * Kept for GWT serialization; it leaves ok false until the field is filled.
   */
  protected GwtMonitoringQueryStatus() {
  }

  public GwtMonitoringQueryStatus(boolean ok) {
    this.ok = ok;
  }

  public boolean isOk() {
    return ok;
  }
}
