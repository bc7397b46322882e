package rallemex.dorvefen.configuration.component.plugins;

/**
 * Looks at the classes of a plugin while it is loaded (e.g. to register the model classes a front
 * end needs to know).
 */
public interface OlapConfPluginClassProcessor {

    void process(Class<?> pluginClass);
}
