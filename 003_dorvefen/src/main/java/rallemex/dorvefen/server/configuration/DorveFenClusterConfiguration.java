package rallemex.dorvefen.server.configuration;

import rallemex.dorvefen.directories.OlapClusterConfiguration;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Whether the server runs as part of a cluster.
 */
@XmlRootElement(name = "clusterConfiguration")
public class DorveFenClusterConfiguration {

	/**
	 * Off when the attribute is absent or the no-argument constructor is used.
	 */
	@XmlAttribute(name = "active", required = false)
	private boolean active;

	public DorveFenClusterConfiguration() {
	}

	public DorveFenClusterConfiguration(boolean active) {
		this.active = active;
	}

	public void validate() {
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * A new object each call, carrying only the active flag.
	 */
	public OlapClusterConfiguration asOlapConfiguration() {
		return new OlapClusterConfiguration(active);
	}
}
