package rallemex.dorvefen.server.configuration;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * Name (and color) of the environment (e.g. DEV, PROD) shown by the user interfaces.
 */
@XmlRootElement(name = "environment")
public class DorveFenEnvironmentConfiguration {

	/**
	 * required only describes the schema; unmarshalling leaves name null when absent, so
	 * validate() rejects null or empty names.
	 */
	@XmlElement(name = "name", required = true)
	private String name;

	/**
	 * Null when absent; no format is checked.
	 */
	@XmlElement(name = "htmlColor", required = false)
	@Nullable
	private String htmlColor;

	public DorveFenEnvironmentConfiguration() {
	}

	public void validate() throws OlapConfigurationException {
		if (CdStringUtils.isEmpty(name)) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "environment.name");
		}
	}

	public String getName() {
		return name;
	}

	@Nullable
	public String getHtmlColor() {
		return htmlColor;
	}
}
