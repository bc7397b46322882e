package rallemex.dorvefen.server.http;

import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.jetbrains.annotations.Nullable;

/**
 * The server runs behind a proxy: the X-Forwarded-* (or Forwarded) headers give the client's
 * scheme, host and address.
 */
@XmlRootElement(name = "forwardedRequestConfiguration")
public class DorveFenForwardedRequestConfiguration {

	@XmlElement(name = "forwardedOnly", required = false)
	private boolean forwardedOnly;

	@XmlElement(name = "proxyAsAuthority", required = false)
	private boolean proxyAsAuthority;

	@XmlElement(name = "forwardedHeader", required = false)
	@Nullable
	private String forwardedHeader;

	@XmlElement(name = "forwardedHostHeader", required = false)
	@Nullable
	private String forwardedHostHeader;

	@XmlElement(name = "forwardedServerHeader", required = false)
	@Nullable
	private String forwardedServerHeader;

	@XmlElement(name = "forwardedProtoHeader", required = false)
	@Nullable
	private String forwardedProtoHeader;

	@XmlElement(name = "forwardedForHeader", required = false)
	@Nullable
	private String forwardedForHeader;

	public DorveFenForwardedRequestConfiguration() {
	}

	public void validate() throws OlapConfigurationException {
	}

	public boolean getForwardedOnly() {
		return forwardedOnly;
	}

	public ForwardedRequestCustomizer asForwardedRequestCustomizer() {
		final ForwardedRequestCustomizer customizer = new ForwardedRequestCustomizer();
		customizer.setForwardedOnly(forwardedOnly);
		customizer.setProxyAsAuthority(proxyAsAuthority);
		if (forwardedHeader != null) {
			customizer.setForwardedHeader(forwardedHeader);
		}
		if (forwardedHostHeader != null) {
			customizer.setForwardedHostHeader(forwardedHostHeader);
		}
		if (forwardedServerHeader != null) {
			customizer.setForwardedServerHeader(forwardedServerHeader);
		}
		if (forwardedProtoHeader != null) {
			customizer.setForwardedProtoHeader(forwardedProtoHeader);
		}
		if (forwardedForHeader != null) {
			customizer.setForwardedForHeader(forwardedForHeader);
		}
		return customizer;
	}
}
