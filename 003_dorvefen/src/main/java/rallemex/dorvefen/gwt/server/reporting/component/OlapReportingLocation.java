package rallemex.dorvefen.gwt.server.reporting.component;

/**
 * Where the report applications (reporting, dashboards) are served from.
 */
public enum OlapReportingLocation {
	DOCS,
	WEB_PUB
}
