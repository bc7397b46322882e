/*
 * Root XML element listing services. Both validation and creation skip entries whose active flag
 * is false, and createServices instantiates the remaining ones in document order.
 */
package rallemex.dorvefen.olap.service;

import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "gviServices")
public class GviServicesConfiguration {
    @XmlElement(name = "service", required = false)
    private @Nullable List<GviServiceConfiguration> services;

    public void validate() throws OlapConfigurationException {
        if (services == null) {
            return;
        }
        for (GviServiceConfiguration service : services) {
            if (!service.isActive()) {
                continue;
            }
            service.validate();
        }
    }

    /**
     * Returns an empty list when no service elements are present. The first service that fails to
     * be created aborts the whole call with its exception.
     */
    public List<GviService> createServices() throws OlapConfigurationException {
        List<GviService> instances = new ArrayList<>();
        if (services != null) {
            for (GviServiceConfiguration service : services) {
                if (!service.isActive()) {
                    continue;
                }
                GviService instance = service.createService();
                instances.add(instance);
            }
        }
        return instances;
    }
}
