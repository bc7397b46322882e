package rallemex.dorvefen.gwt.server.reporting.component;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP headers added to the responses of the report applications.
 */
@XmlRootElement(name = "app-headers")
public class OlapReportHeadersConfiguration {

	@XmlElement(name = "header", required = false)
	private List<OlapReportHeaderConfiguration> headers = new ArrayList<>();

	public OlapReportHeadersConfiguration() {
	}

	public List<OlapReportHeaderConfiguration> getHeaders() {
		return headers;
	}
}
