package rallemex.dorvefen.olap.component.plugins;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What the plugins directory holds and what was loaded from it: the plugin locations, their
 * containers, dependencies, loaded plugins and loading errors. Cleared with the uuid of each new
 * loading of all the plugins.
 */
public class OlapEngineAllPluginsInfo {

    private final File pluginsDirectory;

    /**
     * Null until the first clear(), and replaced by each later clear().
     */
    @Nullable
    private String uuid;
    private final List<File> pluginLocations = new ArrayList<>();
    /**
     * Linked maps keep containers and errors in the order they were added. A container added under
     * an existing name replaces the earlier one and its location.
     */
    private final Map<String, OlapConfPluginContainer> containers = new LinkedHashMap<>();
    private final Map<String, File> containerLocations = new LinkedHashMap<>();
    private final List<File> dependencies = new ArrayList<>();
    private final List<OlapEnginePluginInfo> plugins = new ArrayList<>();
    private final Map<File, List<CdError>> errors = new LinkedHashMap<>();

    public OlapEngineAllPluginsInfo(File pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
    }

    public File getPluginsDirectory() {
        return pluginsDirectory;
    }

    /**
     * All state is guarded by this object's lock. Everything is reset in one locked step, so
     * readers never see two loadings mixed.
     */
    public synchronized void clear(String uuid) {
        this.uuid = uuid;
        pluginLocations.clear();
        containers.clear();
        containerLocations.clear();
        dependencies.clear();
        plugins.clear();
        errors.clear();
    }

    public synchronized void addAllPluginsLocations(List<File> locations) {
        pluginLocations.addAll(locations);
    }

    public synchronized void allPluginContainer(String name, File location, OlapConfPluginContainer container) {
        containers.put(name, container);
        containerLocations.put(name, location);
    }

    public synchronized void addPluginDependency(File location) {
        dependencies.add(location);
    }

    public synchronized void addPlugin(OlapEnginePluginInfo plugin) {
        plugins.add(plugin);
    }

    public synchronized List<OlapEnginePluginInfo> getPlugins() {
        // A copy is returned, so callers can iterate without holding the lock while plugins are
        // added.
        return new ArrayList<>(plugins);
    }

    @Nullable
    public synchronized OlapEnginePluginInfo lookupPlugin(String name) {
        // If several plugins share the name, the first added wins. The result is null when none
        // matches.
        for (OlapEnginePluginInfo plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public synchronized void addPluginLocationErrors(File location, List<? extends CdError> locationErrors) {
        // Errors for the same location add up across calls until the next clear().
        errors.computeIfAbsent(location, l -> new ArrayList<>()).addAll(locationErrors);
    }

    /**
     * The errors met loading the plugin of that location, null when none.
     */
    @Nullable
    public synchronized List<CdError> getErrors(File location) {
        List<CdError> locationErrors = errors.get(location);
        // A copy is returned, so later additions do not show in the caller's list.
        return locationErrors != null ? new ArrayList<>(locationErrors) : null;
    }
}
