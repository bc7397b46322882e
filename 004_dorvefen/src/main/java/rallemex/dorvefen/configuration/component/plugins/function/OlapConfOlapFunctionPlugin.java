/*
 * Reads an olapFunction configuration element that names an OlapFunction class, turns that name
 * into a live instance, and hands the instance to a function repository. setupAndValidate must run
 * before register: it resolves the class, checks that it is an OlapFunction, and builds it through
 * its no-argument constructor. It keeps the result in a field that register then reads. Every
 * failure is logged to the builder logger and rethrown as an OlapConfigurationException carrying
 * the class name and an error code.
 */
package rallemex.dorvefen.configuration.component.plugins.function;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "olapFunction")
public class OlapConfOlapFunctionPlugin extends OlapConfFunctionPlugin {

    /**
     * Name of the class implementing the function.
     */
    @XmlAttribute(name = "className", required = true)
    private String  className;
    /**
     * Determines if an existing function declaration may be overwritten.
     */
    @XmlAttribute(name = "overwriteExisting")
    private boolean overwriteExisting;

    /**
     * Instance built by setupAndValidate; it is not bound to XML and stays null until that method
     * succeeds.
     */
    @XmlTransient
    private OlapFunction olapFunction;

    /**
     * No-argument constructor used when the element is read from XML.
     */
    public OlapConfOlapFunctionPlugin() {
    }

    public OlapConfOlapFunctionPlugin(String className, boolean overwriteExisting) {
        this.className = className;
        this.overwriteExisting = overwriteExisting;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        Class<?> function;

        try {
            // Without a supplied loader the class is resolved with Class.forName, which also
            // initializes it; otherwise the given loader's loadClass is used.
            if (classLoader == null) {
                function = Class.forName(className);
            } else {
                function = classLoader.loadClass(className);
            }
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("MDX function plugin validation error", ex);

            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }

        // Checked before instantiation so that a class of the wrong type is reported with
        // CLASS_NOT_EXTENDING_OTHER_CLASS instead of failing on the cast below.
        if (!OlapFunction.class.isAssignableFrom(function)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_NOT_EXTENDING_OTHER_CLASS, className, OlapFunction.class.getName());
        }

        try {
            olapFunction = (OlapFunction) function.newInstance();
        } catch (InstantiationException ex) {
            OlapLoggers.BUILDER.error("MDX function plugin validation error", ex);

            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_FAILED_ON_EMPTY_CONSTRUCTOR, className, ex);
        } catch (IllegalAccessException ex) {
            OlapLoggers.BUILDER.error("MDX function plugin validation error", ex);

            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_CONSTRUCTOR_ILLEGAL_ACCESS, className, ex);
        }
    }

    /**
     * Registers the instance built by setupAndValidate, passing overwriteExisting through, and
     * returns it as a one-element list.
     */
    @Override
    public List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException {
        List<OlapFunction> functions = new ArrayList<OlapFunction>();

        repository.registerStandardFunction(olapFunction, overwriteExisting, true);
        functions.add(olapFunction);

        return functions;
    }

    public String getClassName() {
        return className;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }
}
