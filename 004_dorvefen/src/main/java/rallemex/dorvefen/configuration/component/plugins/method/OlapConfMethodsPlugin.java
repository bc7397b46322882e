/*
 * Reads an olapMethods configuration element that names a method-call factory class.
 * setupAndValidate instantiates that class, and register then adds it to a module methods
 * repository, so register needs setupAndValidate to have run first.
 */
package rallemex.dorvefen.configuration.component.plugins.method;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPlugin;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "olapMethods")
public class OlapConfMethodsPlugin extends OlapConfPlugin {

    /**
     * Defaults to an empty string and is only exposed through the getter; register does not use
     * it.
     */
    @XmlAttribute(name = "moduleName", required = true)
    private String     moduleName = "";
    /**
     * Name of the class implementing the method call factory.
     */
    @XmlAttribute(name = "className", required = true)
    private String     className;
    /**
     * Factory built by setupAndValidate and held for register; it is null until then.
     */
    @XmlTransient
    private OlapModuleMethodCallInstrFactory factory;

    public String getModuleName() {
        return moduleName;
    }

    /**
     * A missing class, a failed instantiation and an inaccessible constructor are each logged and
     * then reported with the same INVALID_JAVA_CLASS_NAME code.
     */
    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        try {
            Class<?> clazz;

            if (classLoader == null) {
                clazz = Class.forName(className);
            } else {
                clazz = classLoader.loadClass(className);
            }

            factory = (OlapModuleMethodCallInstrFactory) clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            OlapLoggers.BUILDER.error("methods plugin validation error", ex);

            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }
    }

    /**
     * Unlike the function plugins, this returns the registered factory itself rather than a list.
     */
    public OlapModuleMethodCallInstrFactory register(OlapModuleMethodsRepository repository) {
        repository.registerModule(factory);
        return factory;
    }
}
