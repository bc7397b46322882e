/*
 * Feature flags for dashboard apps, read once from a DorveFenEngine at construction; the
 * no-argument constructor gives reporting-and-dashboards off, report V8 on and report viz off.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.dorvefen.embedded.DorveFenEngine;

public class OlapDashboardAppInfo {

	public final boolean hasReportingAndDashboards;
	public final boolean isReportV8Enabled;
	public final boolean isReportVizEnabled;

	public OlapDashboardAppInfo() {
		this.hasReportingAndDashboards = false;
		this.isReportV8Enabled = true;
		this.isReportVizEnabled = false;
	}

	public OlapDashboardAppInfo(DorveFenEngine engine) {
		this.hasReportingAndDashboards = engine.hasReportingAndDashboards();
		this.isReportV8Enabled = engine.isReportV8Enabled();
		this.isReportVizEnabled = engine.isReportVizEnabled();
	}

}
