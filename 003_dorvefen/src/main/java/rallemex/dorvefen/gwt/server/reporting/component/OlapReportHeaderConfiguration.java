package rallemex.dorvefen.gwt.server.reporting.component;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An HTTP header added to the responses of the report applications.
 */
@XmlRootElement(name = "header")
public class OlapReportHeaderConfiguration {

	/**
	 * Marked required for the XML binding; OlapReportHeadersConfiguration.validate() rejects an
	 * empty name.
	 */
	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "value", required = true)
	private String value;

	public OlapReportHeaderConfiguration() {
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
