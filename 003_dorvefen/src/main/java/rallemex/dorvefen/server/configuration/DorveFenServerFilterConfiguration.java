package rallemex.dorvefen.server.configuration;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.OlapServletFilterConfiguration;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The servlet filters (e.g. authentication) the components refer to by name.
 */
@XmlRootElement(name = "filterConfiguration")
public class DorveFenServerFilterConfiguration {

	/**
	 * Elements are matched by the root element name of OlapServletFilterConfiguration or a
	 * subclass known to the JAXB context.
	 */
	@XmlElementRef(type = OlapServletFilterConfiguration.class)
	private List<OlapServletFilterConfiguration> filters = new ArrayList<>();

	public DorveFenServerFilterConfiguration() {
	}

	/**
	 * The first invalid filter stops validation with its exception.
	 */
	public void validate() throws OlapConfigurationException {
		for (OlapServletFilterConfiguration filter : filters) {
			filter.validate();
		}
	}

	public List<OlapServletFilterConfiguration> getFilters() {
		return filters;
	}
}
