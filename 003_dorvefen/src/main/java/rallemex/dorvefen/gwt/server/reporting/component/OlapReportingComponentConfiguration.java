/*
 * JAXB-bound settings for the reporting component, read from a reportingComponentConfiguration XML
 * element. validate requires at least one URL and one filter with no empty entries, stores the JS
 * default when no configuration type was given, and runs the headers' own validation. The getters
 * substitute defaults for absent optional values, so code reading before validate still gets a
 * configuration type and a headers object.
 */
package rallemex.dorvefen.gwt.server.reporting.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "reportingComponentConfiguration")
public class OlapReportingComponentConfiguration {
	/**
	 * validate stores this value, while getConfigurationType falls back to it without storing.
	 */
	private static final OlapReportConfigFileType CONFIG_FILE_TYPE_DEFAULT = OlapReportConfigFileType.JS;

	@XmlElement(name = "url", required = true)
	private List<String> urls;

	@XmlElement(name = "configurationType", required = false)
	private OlapReportConfigFileType configurationType;

	@XmlElement(name = "discussions", required = false, defaultValue = "false")
	private boolean discussions;

	@XmlElement(name = "location", required = false)
	@Nullable
	private OlapReportingLocation location_;

	@XmlElement(name = "reportHtmlLocation", required = false)
	@Nullable
	private String reportHtmlLocation_;

	@XmlElement(name = "reportAppUrl", required = false)
	@Nullable
	private String reportAppUrl_;

	@XmlElement(name = "defaultVersion", required = false)
	@Nullable
	private String defaultVersion_;

	/**
	 * Stays true when the element is absent, because the field initializer runs in the no-argument
	 * constructor before JAXB fills in fields.
	 */
	@XmlElement(name = "enableCompression", required = false)
	private boolean enableCompression = true;

	@XmlElement(name = "app-headers", required = false)
	@Nullable
	private OlapReportHeadersConfiguration appHeaders;

	@XmlElement(name = "filter", required = true)
	private List<String> filters;

	protected OlapReportingComponentConfiguration() {
		//for serialization
	}

	public void validate() throws OlapConfigurationException {
		if (urls == null || urls.isEmpty()) {
			// A null or empty list fails here; the per-entry loop below would see no entries and
			// pass.
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"url"});
		}

		if (configurationType == null) {
			configurationType = CONFIG_FILE_TYPE_DEFAULT;
		}

		// Indexed loop so the error can name the position, e.g. a blank second entry reports
		// url[1].
		for (int ii = 0; ii < urls.size(); ++ii) {
			String url = urls.get(ii);
			if (url == null || CdStringUtils.isEmpty(url)) {
				throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"url[" + ii + "]"});
			}
		}

		if (appHeaders != null) {
			// Errors from the headers propagate unchanged; a missing headers element is not an
			// error.
			appHeaders.validate();
		}

		//Filters validation
		if (filters == null || filters.isEmpty()) {
			// Same code and argument as a blank entry below, so the message does not separate an
			// empty list from a blank filter.
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"report authentication filter"});
		}

		for (String filter : filters) {
			if (CdStringUtils.isEmpty(filter)) {
				throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"report authentication filter"});
			}
		}
	}

	public List<String> getUrls() {
		return urls;
	}

	public OlapReportConfigFileType getConfigurationType() {
		// Guards callers that read before validate has run.
		return configurationType == null ? CONFIG_FILE_TYPE_DEFAULT : configurationType;
	}

	public boolean isDiscussionsEnabled() {
		return discussions;
	}

	public OlapReportingLocation getLocation() {
		return OlapReportingLocation.DOCS;
	}

	public OlapReportHeadersConfiguration getAppHeaders() {
		if (appHeaders == null) {
			// Returns the EMPTY constant instead of null, so callers need no null check.
			return OlapReportHeadersConfiguration.EMPTY;
		}
		return appHeaders;
	}

	public List<String> getFilterConfiguration() {
		return filters;
	}
}
