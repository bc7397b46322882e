/*
 * Keeps a registry of GVI services keyed by name, filled from a configuration by setup and read by
 * name afterwards. Lookups return the stored service cast to the caller's requested type, and
 * getService turns a miss into an exception. shutdownNow walks every registered service, so one
 * failing shutdown does not stop the rest.
 */
package rallemex.dorvefen.olap.service.manager;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.olap.service.GviServicesConfiguration;
import rallemex.dorvefen.olap.service.geocoder.GeoService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GviServiceManager {
    /**
     * Keyed by each service's getName() at registration; a later service with the same name
     * replaces the earlier one.
     */
    private final Map<String, GviService> services = new HashMap<>();

    public void setup(@Nullable GviServicesConfiguration configuration) throws OlapConfigurationException {
        // A null configuration leaves the registry unchanged, and repeated calls add to it rather
        // than clearing it.
        if (configuration == null) {
            return;
        }
        List<GviService> services = configuration.createServices();
        for (GviService service : services) {
            this.services.put(service.getName(), service);
        }
    }

    public void shutdownNow() {
        OlapLoggers.GENERAL.info("[gvi-services] shutdown requested");
        for(Map.Entry<String, GviService> entry : services.entrySet()) {
            String name = entry.getKey();
            GviService service = entry.getValue();
            OlapLoggers.GENERAL.info("[gvi-service] [" + name + "] shutdown requested");
            try {
                service.shutdownNow();
            } catch (RuntimeException ex) {
                OlapLoggers.GENERAL.warn("[gvi-service] [" + name + "] shutdown error", ex);
            }
            OlapLoggers.GENERAL.info("[gvi-service] [" + name + "] bye");
        }
        OlapLoggers.GENERAL.info("[gvi-services] bye");
    }

    @Nullable
    public <T extends GviService> T lookupService(String name) {
        // Matches each service's current getName() with case-sensitive equals instead of reading
        // the map by key.
        for (GviService service : services.values()) {
            if (service.getName().equals(name)) {
                return (T) service;
            }
        }
        return null;
    }

    public Collection<GviService> getServices() {
        // This is the map's values view, so it reflects services added by later setup calls.
        return services.values();
    }

    public <T extends GviService> T getService(String name) {
        T service = lookupService(name);
        if (service == null) {
            throw new RuntimeException("internal error: missing GVI service [" + name + "]");
        }
        return service;
    }

    public GeoService getGeoService() {
        // The generic return makes the cast to GeoService happen here, so a service of another
        // type under this name fails with ClassCastException.
        return getService("Geocoding");
    }
}
