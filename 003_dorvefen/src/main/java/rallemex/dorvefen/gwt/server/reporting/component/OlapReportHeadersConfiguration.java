package rallemex.dorvefen.gwt.server.reporting.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The HTTP headers added to the responses of the report applications.
 */
@XmlRootElement(name = "app-headers")
public class OlapReportHeadersConfiguration {

	/**
	 * No header (shared, not modifiable).
	 */
	public static final OlapReportHeadersConfiguration EMPTY = new OlapReportHeadersConfiguration(Collections.emptyList());

	/**
	 * Starts as an empty list, so validate and getHeaders work when the element holds no header.
	 */
	@XmlElement(name = "header", required = false)
	private List<OlapReportHeaderConfiguration> headers = new ArrayList<>();

	public OlapReportHeadersConfiguration() {
	}

	/**
	 * Private: only used for EMPTY, whose list rejects changes.
	 */
	private OlapReportHeadersConfiguration(List<OlapReportHeaderConfiguration> headers) {
		this.headers = headers;
	}

	/**
	 * Only names are checked and an empty value is accepted; the first header without a name fails
	 * the whole configuration.
	 */
	public void validate() throws OlapConfigurationException {
		for (OlapReportHeaderConfiguration header : headers) {
			if (CdStringUtils.isEmpty(header.getName())) {
				throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "app-headers.header.name");
			}
		}
	}

	public List<OlapReportHeaderConfiguration> getHeaders() {
		return headers;
	}
}
