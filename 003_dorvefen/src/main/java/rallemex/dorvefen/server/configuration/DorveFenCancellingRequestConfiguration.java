package rallemex.dorvefen.server.configuration;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Cancelling of the requests: every periodS seconds the requests being cancelled for more than
 * timeoutS seconds are reported.
 */
@XmlRootElement(name = "cancellingRequestConfiguration")
public class DorveFenCancellingRequestConfiguration {

	/**
	 * On when the attribute is absent.
	 */
	@XmlAttribute(name = "active", required = false)
	private boolean active = true;

	/**
	 * Absent elements keep 10 s and 60 s, which pass validate().
	 */
	@XmlElement(name = "periodS", required = false)
	private int periodS = 10;

	@XmlElement(name = "timeoutS", required = false)
	private int timeoutS = 60;

	public DorveFenCancellingRequestConfiguration() {
	}

	public static DorveFenCancellingRequestConfiguration defaultConfiguration() {
		return new DorveFenCancellingRequestConfiguration();
	}

	/**
	 * Zero or negative values are rejected with COMPONENT_IS_MISSING naming the element; nothing
	 * compares timeoutS with periodS.
	 */
	public void validate() throws OlapConfigurationException {
		if (periodS <= 0) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "cancellingRequestConfiguration.periodS");
		}
		if (timeoutS <= 0) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "cancellingRequestConfiguration.timeoutS");
		}
	}

	public boolean isActive() {
		return active;
	}

	public int getPeriodS() {
		return periodS;
	}

	public int getTimeoutS() {
		return timeoutS;
	}
}
