package rallemex.dorvefen.server.configuration;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Turns the multi-tenant mode of the server on (when the license allows it).
 */
@XmlRootElement(name = "multiTenantConfiguration")
public class DorveFenMultiTenantConfiguration {

	/**
	 * Off when the attribute is absent; validate() has nothing to check.
	 */
	@XmlAttribute(name = "active", required = false)
	private boolean active;

	public DorveFenMultiTenantConfiguration() {
	}

	public void validate() {
	}

	public boolean isActive() {
		return active;
	}
}
