/*
 * Describes one plugin as read from its META-INF/plugin.xml descriptor. The descriptor lists
 * function, method, builder and localization plugins plus an optional initializer and an optional
 * authentication service. The list getters return an empty list when the element is absent, while
 * the two single components may be null. location is not part of the XML. It is set by the caller
 * through setLocation. The static getLocationReader opens the descriptor from either a plugin
 * directory or a plugin jar.
 */
package rallemex.dorvefen.configuration.component.plugins;

import rallemex.dorvefen.configuration.component.plugins.builder.OlapConfBuilderPlugin;
import rallemex.dorvefen.configuration.component.plugins.function.OlapConfFunctionPlugin;
import rallemex.dorvefen.configuration.component.plugins.function.OlapConfJavaFunctionsPlugin;
import rallemex.dorvefen.configuration.component.plugins.function.OlapConfOlapFunctionPlugin;
import rallemex.dorvefen.configuration.component.plugins.function.OlapConfOlapStatFunctionPlugin;
import rallemex.dorvefen.configuration.component.plugins.intializer.OlapConfAuthenticationServicePlugin;
import rallemex.dorvefen.configuration.component.plugins.intializer.OlapConfInitializerPlugin;
import rallemex.dorvefen.configuration.component.plugins.localization.OlapConfLocalizationPlugin;
import rallemex.dorvefen.configuration.component.plugins.method.OlapConfMethodsPlugin;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "plugins")
public class OlapConfPluginContainer {

    /**
     * Charset used by getLocationReader for both the directory and the jar form.
     */
    public static final String PLUGIN_CONTAINER_ENCODING = "UTF-8";

    // Name to identify the plugin.
    @XmlElement(name = "name")
    private String name;

    /**
     * Each entry is unmarshalled as one of these three classes, chosen by its element name. The
     * list may therefore mix the three kinds in document order.
     */
    @XmlElementRefs({
            @XmlElementRef(type = OlapConfOlapFunctionPlugin.class),
            @XmlElementRef(type = OlapConfOlapStatFunctionPlugin.class),
            @XmlElementRef(type = OlapConfJavaFunctionsPlugin.class)
    })
    private List<OlapConfFunctionPlugin> functions;

    @XmlElementRefs({
            @XmlElementRef(type = OlapConfMethodsPlugin.class)
    })
    private List<OlapConfMethodsPlugin> methods;

    @XmlElement(name = "builder")
    private List<OlapConfBuilderPlugin> builders;

    @XmlElement(name = "localization")
    private List<OlapConfLocalizationPlugin> localizations;

    @XmlElement(name = "initialization")
    private OlapConfInitializerPlugin initialization;

    @XmlElement(name = "authenticationService")
    private OlapConfAuthenticationServicePlugin authenticationService;

    // internals

    @XmlTransient
    private File location;

    //
    // getters
    //

    public String getName() {
        return name;
    }

    public List<OlapConfFunctionPlugin> getFunctions() {
        return functions == null ? Collections.emptyList() : functions;
    }

    public List<OlapConfMethodsPlugin> getMethods() {
        return methods == null ? Collections.emptyList() : methods;
    }

    public List<OlapConfBuilderPlugin> getBuilders() {
        return builders == null ? Collections.emptyList() : builders;
    }

    public List<OlapConfLocalizationPlugin> getLocalizations() {
        return localizations == null ? Collections.emptyList() : localizations;
    }

    @Nullable
    public OlapConfInitializerPlugin getInitialization() {
        return initialization;
    }

    @Nullable
    public OlapConfAuthenticationServicePlugin getAuthenticationService() {
        return authenticationService;
    }

    public File getLocation() {
        return location;
    }

    public void setLocation(File location) {
        this.location = location;
    }

    //
    // public util
    //

    public static Reader getLocationReader(File location) throws IOException {

        // A directory is read straight from disk. The returned reader holds the open
        // FileInputStream, so the caller must close it. A missing descriptor throws
        // FileNotFoundException.
        if (location.isDirectory()) {
            File pluginFile = new File(location, "META-INF/plugin.xml");

            FileInputStream stream = new FileInputStream(pluginFile);
            return new InputStreamReader(stream, PLUGIN_CONTAINER_ENCODING);
        } else {
            // The descriptor is read into memory and the JarFile is closed before returning; a jar
            // without the entry makes getEntry return null and the read fails.
            byte[] descriptor;
            try (JarFile pluginJar = new JarFile(location)) {
                InputStream inputStream = pluginJar.getInputStream(pluginJar.getEntry("META-INF/plugin.xml"));
                descriptor = inputStream.readAllBytes();
            }
            // The reader works over the in-memory copy, so it does not need the closed jar.
            return new InputStreamReader(new ByteArrayInputStream(descriptor), PLUGIN_CONTAINER_ENCODING);
        }
    }

}
