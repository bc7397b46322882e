package rallemex.dorvefen.server.authorization;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceConfiguration;

import java.util.Collections;

/**
 * The authorization (roles/permissions) service of the server.
 */
public class DorveFenAuthorizationServiceConfiguration {

	private final String serviceClass;

	public DorveFenAuthorizationServiceConfiguration(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	/**
	 * The service class is mandatory: empty per CdStringUtils.isEmpty fails with
	 * COMPONENT_IS_MISSING.
	 */
	public void validate() throws OlapConfigurationException {
		if (CdStringUtils.isEmpty(serviceClass)) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "authorizationService : service-class");
		}
	}

	public String getServiceClass() {
		return serviceClass;
	}

	/**
	 * A service configuration with no parameters.
	 */
	public IOlapServiceConfiguration createServiceConfiguration() {
		return new DorveFenAuthenticationServiceConfiguration.ServiceConfiguration(Collections.emptyList());
	}
}
