package rallemex.dorvefen.configuration.component.plugins.intializer;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPlugin;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * The initialization of a plugin: a Runnable class run once the plugin is loaded.
 */
@XmlRootElement(name = "initialization")
public class OlapConfInitializerPlugin extends OlapConfPlugin {

    @XmlAttribute(name = "className", required = true)
    private String className;

    @XmlTransient
    @Nullable
    private Runnable initializer;

    /**
     * JAXB creates the object through the default constructor and sets className itself.
     */
    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        final Class<?> clazz;
        try {
            clazz = classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("initialization plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }
        // Checked before instantiating, so a wrong type gives a configuration error rather than a
        // ClassCastException.
        if (!Runnable.class.isAssignableFrom(clazz)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_NOT_EXTENDING_OTHER_CLASS, className, Runnable.class.getName());
        }
        try {
            // Created once, at setup; every call to initialize runs this same instance.
            initializer = (Runnable) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_FAILED_ON_EMPTY_CONSTRUCTOR, className, ex);
        }
    }

    /**
     * Runs the initialization (once set up).
     */
    public void initialize() {
        // Does nothing if setup was not run or failed before this point.
        if (initializer != null) {
            initializer.run();
        }
    }

    public String getClassName() {
        return className;
    }
}
