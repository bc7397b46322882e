package rallemex.dorvefen.configuration.component.plugins;

import rallemex.dorvefen.configuration.OlapConfigurationException;

import org.jetbrains.annotations.Nullable;

/**
 * An entry of a plugin definition (META-INF/plugin.xml): the classes it names are loaded and
 * checked (with the plugin's class loader, the application one when null) before being registered.
 */
public abstract class OlapConfPlugin {

    /**
     * Must run before the entry's register or initialize method, since those use what it sets up.
     */
    public abstract void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException;
}
