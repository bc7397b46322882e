package rallemex.dorvefen.server.authentication;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The authentication service of the server: its class and its parameters.
 */
@XmlRootElement(name = "dorveFenAuthenticationService")
public class DorveFenAuthenticationServiceConfiguration {

	@XmlRootElement(name = "param")
	@XmlType(name = "authenticationServiceParam")
	public static class Param {

		@XmlAttribute(name = "name", required = true)
		private String name;

		@XmlValue
		private String value;

		public Param() {
		}

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Service configuration built from the parameters; the server adds its own context objects
	 * (e.g. "olapEngineAppContext").
	 */
	public static class ServiceConfiguration implements IOlapServiceConfiguration {

		private final Map<String, Object> properties = new LinkedHashMap<>();

		/**
		 * Parameters keep their order. A repeated name keeps its first position and takes the last
		 * value.
		 */
		public ServiceConfiguration(List<Param> params) {
			for (Param param : params) {
				properties.put(param.getName(), param.getValue());
			}
		}

		@Override
		public List<String> getConfigurationProperties() {
			// A copy of the names, so changing the returned list does not change the properties.
			return new ArrayList<>(properties.keySet());
		}

		@Override
		public Object getConfigurationProperty(String name) {
			return properties.get(name);
		}

		@Override
		public void setConfigurationProperty(String name, @Nullable Object value) {
			// Adds or replaces. A null value is stored under the name rather than removing it.
			properties.put(name, value);
		}
	}

	@XmlElement(name = "service-class", required = true)
	private String serviceClass;

	/**
	 * Starts empty, so a configuration without param elements gives an empty list.
	 */
	@XmlElement(name = "param", required = false)
	private List<Param> params = new ArrayList<>();

	public DorveFenAuthenticationServiceConfiguration() {
	}

	public void validate() throws OlapConfigurationException {
		if (CdStringUtils.isEmpty(serviceClass)) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "dorveFenAuthenticationService : service-class");
		}
		// Trimmed only after the emptiness check.
		serviceClass = serviceClass.trim();
		// Variables are substituted into new Param objects and the list is replaced, so the
		// unmarshalled objects are left unchanged. Each call to validate substitutes again on the
		// current values.
		final List<Param> substituted = new ArrayList<>();
		for (Param param : params) {
			substituted.add(new Param(param.getName(), CdConfigurationUtils.substVars(param.getValue())));
		}
		params = substituted;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public List<Param> getParams() {
		return params;
	}

	/**
	 * Builds a new configuration from the current params on each call. The values are substituted
	 * only if validate ran before.
	 */
	public IOlapServiceConfiguration createServiceConfiguration(DorveFenServerApplicationContext applicationContext) {
		final ServiceConfiguration configuration = new ServiceConfiguration(params);
		// Set after the params, so a param with one of these names is overwritten by the server's
		// object.
		configuration.setConfigurationProperty("olapEngineAppContext", applicationContext.getOlapEngineApplicationContext());
		configuration.setConfigurationProperty("ic3rolePermissions", applicationContext.getRolePermissionsService());
		configuration.setConfigurationProperty("ic3usersDirectory", applicationContext.getDirectories__().getUsersDirectory__().getAbsolutePath());
		return configuration;
	}
}
