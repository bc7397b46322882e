package rallemex.dorvefen.configuration.component.plugins.builder;

import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPlugin;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A class of the schema model (e.g. a data source or a data table) brought by a plugin.
 */
@XmlRootElement(name = "builder")
public class OlapConfBuilderPlugin extends OlapConfPlugin {

    @XmlAttribute(name = "className", required = true)
    private String className;

    @XmlTransient
    private Class<?> builderClass;

    public OlapConfBuilderPlugin() {
    }

    public OlapConfBuilderPlugin(String className) {
        this.className = className;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        try {
            // With no loader, Class.forName resolves the name through the loader of this class.
            builderClass = classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("builder plugin validation error", ex);
            // The error is logged and also thrown, so the cause shows in the builder log.
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }
    }

    /**
     * Adds the class to the persistent classes of the schema model and returns it.
     */
    public Class<?> register(OlapBuilderMetaInformationRepository repository) {
        // builderClass stays null until setupAndValidate succeeds, so register must come after it.
        repository.addPluginClass(builderClass);
        return builderClass;
    }

    public String getClassName() {
        return className;
    }
}
