package rallemex.dorvefen.server.configuration;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Timeout of the requests: every periodS seconds the requests over their timeout are cancelled.
 */
@XmlRootElement(name = "timeoutRequestConfiguration")
public class DorveFenTimeoutRequestConfiguration {

	/**
	 * On when the attribute is absent.
	 */
	@XmlAttribute(name = "active", required = false)
	private boolean active = true;

	/**
	 * One second when the element is absent.
	 */
	@XmlElement(name = "periodS", required = false)
	private int periodS = 1;

	public DorveFenTimeoutRequestConfiguration() {
	}

	public static DorveFenTimeoutRequestConfiguration defaultConfiguration() {
		return new DorveFenTimeoutRequestConfiguration();
	}

	/**
	 * Zero or negative periods are rejected with COMPONENT_IS_MISSING naming the element.
	 */
	public void validate() throws OlapConfigurationException {
		if (periodS <= 0) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "timeoutRequestConfiguration.periodS");
		}
	}

	public boolean isActive() {
		return active;
	}

	public int getPeriodS() {
		return periodS;
	}
}
