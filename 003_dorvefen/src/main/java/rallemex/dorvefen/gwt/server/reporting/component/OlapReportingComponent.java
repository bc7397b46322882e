/*
 * Pairs a reporting configuration with a servlet built from that same configuration, so both
 * getters return objects fixed at construction.
 */
package rallemex.dorvefen.gwt.server.reporting.component;

public class OlapReportingComponent {
	private final OlapReportingComponentConfiguration configuration;
	private final OlapReportingServlet reportingServlet;

	public OlapReportingComponent(OlapReportingComponentConfiguration configuration) {
		this.configuration = configuration;
		// Created eagerly, once per component.
		reportingServlet = new OlapReportingServlet(configuration);
	}

	public OlapReportingComponentConfiguration getConfiguration() {
		return configuration;
	}

	public OlapReportingServlet getReportingServlet() {
		return reportingServlet;
	}
}
