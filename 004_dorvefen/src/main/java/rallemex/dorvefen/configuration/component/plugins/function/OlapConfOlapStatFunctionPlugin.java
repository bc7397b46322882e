/*
 * Reads an olapStatFunction configuration element that maps a statistical function class to an MDX
 * function name, and registers it in a function repository. setupAndValidate resolves the class
 * and replaces a missing description with an empty string. It then rejects a blank MDX name and
 * instantiates the class as either a two-expression or a one-expression statistical function,
 * keeping it in one of two fields. register reads whichever field is set and lets the repository
 * build and return the OlapFunction under the configured name, so it fails if setupAndValidate has
 * not succeeded first.
 */
package rallemex.dorvefen.configuration.component.plugins.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.plugin.function.OlapPluginOneExprStatFunctions;
import rallemex.dorvefen.plugin.function.OlapPluginTwoExprStatFunctions;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "olapStatFunction")
public class OlapConfOlapStatFunctionPlugin extends OlapConfFunctionPlugin {

    /**
     * Name under which the function is registered in MDX.
     */
    @XmlAttribute(name = "mdxFunctionName", required = true)
    private String  mdxFunctionName;
    /**
     * Name of the class implementing the statistical function.
     */
    @XmlAttribute(name = "className", required = true)
    private String  className;
    /**
     * Determines if an existing function declaration may be overwritten.
     */
    @XmlAttribute(name = "overwriteExisting")
    private boolean overwriteExisting;
    /**
     * Text description for mapped function.
     */
    @XmlAttribute(name = "mdxFunctionDescription")
    private String  mdxFunctionDescription;

    /**
     * A successful setupAndValidate sets either this field or olapFunction2D, chosen by the type
     * the class is assignable to.
     */
    @XmlTransient
    private OlapPluginOneExprStatFunctions olapFunction1D;
    @XmlTransient
    private OlapPluginTwoExprStatFunctions olapFunction2D;

    /**
     * No-argument constructor used when the element is read from XML; the other constructor sets
     * all four attributes directly.
     */
    public OlapConfOlapStatFunctionPlugin() {
    }

    public OlapConfOlapStatFunctionPlugin(String mdxFunctionName, String className, boolean overwriteExisting, String mdxFunctionDescription) {
        this.mdxFunctionName = mdxFunctionName;
        this.className = className;
        this.overwriteExisting = overwriteExisting;
        this.mdxFunctionDescription = mdxFunctionDescription;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        Class<?> function;

        try {
            if (classLoader == null) {
                function = Class.forName(className);
            } else {
                function = classLoader.loadClass(className);
            }
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("MDX stats function plugin validation error", ex);

            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }

        // A missing description becomes an empty string, so register passes an empty description
        // rather than null.
        mdxFunctionDescription = (mdxFunctionDescription == null) ? "" : mdxFunctionDescription;
        // Runs after the class lookup, so a bad class name is reported before an empty MDX name. A
        // name of only spaces, such as "  ", trims to empty and is rejected too.
        if ((mdxFunctionName == null) || (mdxFunctionName.trim().isEmpty())) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.REP_EMPTY_MDX_FUNCTION_NAME, mdxFunctionName);
        }

        try {
            // The two-expression type is tested first, so a class assignable to both types is
            // instantiated as a two-expression function.
            if (OlapPluginTwoExprStatFunctions.class.isAssignableFrom(function)) {
                olapFunction2D = (OlapPluginTwoExprStatFunctions) function.newInstance();
            } else if (OlapPluginOneExprStatFunctions.class.isAssignableFrom(function)) {
                olapFunction1D = (OlapPluginOneExprStatFunctions) function.newInstance();
            } else {
                // The error names both accepted types, joined with " or ".
                String expected = OlapPluginOneExprStatFunctions.class.getName() + " or " + OlapPluginTwoExprStatFunctions.class.getName();
                throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_NOT_EXTENDING_OTHER_CLASS, className, expected);
            }
        } catch (InstantiationException ex) {
            OlapLoggers.BUILDER.error("MDX stats function plugin validation error", ex);

            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_FAILED_ON_EMPTY_CONSTRUCTOR, className, ex);
        } catch (IllegalAccessException ex) {
            OlapLoggers.BUILDER.error("MDX stats function plugin validation error", ex);

            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_CONSTRUCTOR_ILLEGAL_ACCESS, className, ex);
        }
    }

    /**
     * Returns a one-element list holding the OlapFunction that the repository creates from the
     * stored instance, name, overwrite flag and description.
     */
    @Override
    public List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException {
        List<OlapFunction> functions = new ArrayList<OlapFunction>();

        if (olapFunction1D != null) {
            OlapFunction function = repository.registerOlapStatUserFunction(mdxFunctionName, olapFunction1D, overwriteExisting, mdxFunctionDescription);
            functions.add(function);
        } else if (olapFunction2D != null) {
            OlapFunction function = repository.registerOlapStatUserFunction(mdxFunctionName, olapFunction2D, overwriteExisting, mdxFunctionDescription);
            functions.add(function);
        } else {
            // Neither field is set only when setupAndValidate has not completed, so this signals a
            // call-order error rather than a configuration error.
            throw new CdProgrammingException("Missing setupAndValidate()");
        }

        return functions;
    }

    public String getMdxFunctionName() {
        return mdxFunctionName;
    }

    public String getClassName() {
        return className;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }

    public String getMdxFunctionDescription() {
        return mdxFunctionDescription;
    }
}
