package rallemex.dorvefen.configuration.component.plugins.intializer;

import rallemex.dorvefen.authentication.OlapAuthenticationServiceClasses;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPlugin;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * An authentication service brought by a plugin (a class implementing IOlapAuthenticationService).
 */
@XmlRootElement(name = "authenticationService")
public class OlapConfAuthenticationServicePlugin extends OlapConfPlugin {

    @XmlAttribute(name = "className", required = true)
    private String className;

    @XmlTransient
    @Nullable
    private Class<?> serviceClass;

    public OlapConfAuthenticationServicePlugin() {
    }

    public OlapConfAuthenticationServicePlugin(String className) {
        this.className = className;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        final Class<?> clazz;
        try {
            // With no loader, Class.forName resolves the name through the loader of this class.
            clazz = classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("authentication service plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }
        // Only the type is checked; the class is not instantiated here.
        if (!IOlapAuthenticationService.class.isAssignableFrom(clazz)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_NOT_EXTENDING_OTHER_CLASS, className, IOlapAuthenticationService.class.getName());
        }
        // Set only once every check passes, so a failed setup leaves the value from any earlier
        // successful one.
        serviceClass = clazz;
    }

    /**
     * Registers the service class (null when not set up).
     */
    @Nullable
    public Class<?> register(OlapAuthenticationServiceClasses classes) {
        // Before a successful setup, nothing is added and null is returned.
        if (serviceClass != null) {
            classes.add(serviceClass);
        }
        return serviceClass;
    }

    public String getClassName() {
        return className;
    }
}
