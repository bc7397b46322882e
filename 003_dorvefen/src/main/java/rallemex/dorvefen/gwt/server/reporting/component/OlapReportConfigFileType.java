package rallemex.dorvefen.gwt.server.reporting.component;

/**
 * Format of the configuration file of the reporting application.
 */
public enum OlapReportConfigFileType {
	JS,
	JSON
}
