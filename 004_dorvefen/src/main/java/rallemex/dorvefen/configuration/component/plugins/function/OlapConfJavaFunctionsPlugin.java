package rallemex.dorvefen.configuration.component.plugins.function;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapJavaFunction;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.plugin.function.OlapPluginUserJavaFunction;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A class grouping user Java functions: each public static nested class extending
 * OlapPluginUserJavaFunction is an MDX function named after it.
 */
@XmlRootElement(name = "javaFunctions")
public class OlapConfJavaFunctionsPlugin extends OlapConfFunctionPlugin {

    @XmlAttribute(name = "className", required = true)
    private String className;

    @XmlAttribute(name = "overwriteExisting")
    private boolean overwriteExisting;

    @XmlTransient
    private final List<OlapFunction> functions = new ArrayList<>();

    public OlapConfJavaFunctionsPlugin() {
    }

    public OlapConfJavaFunctionsPlugin(String className, boolean overwriteExisting) {
        this.className = className;
        this.overwriteExisting = overwriteExisting;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        final Class<?> group;
        try {
            group = classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("Java functions plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }
        // The list is cleared so that running setup again does not register the same functions
        // twice.
        functions.clear();
        for (Class<?> nested : group.getDeclaredClasses()) {
            final int modifiers = nested.getModifiers();
            // Any other nested class (not public, not static, abstract, or of another type) is
            // skipped silently, so a wrong modifier just drops the function.
            if (!OlapPluginUserJavaFunction.class.isAssignableFrom(nested) || !Modifier.isPublic(modifiers)
                || !Modifier.isStatic(modifiers) || Modifier.isAbstract(modifiers)) {
                continue;
            }
            try {
                // The class needs a no-argument constructor; one failure stops the whole plugin,
                // not only this function.
                final OlapPluginUserJavaFunction function = (OlapPluginUserJavaFunction) nested.getDeclaredConstructor().newInstance();
                // The MDX name is the simple class name, e.g. a nested class Twice gives a
                // function Twice.
                functions.add(new OlapJavaFunction(nested.getSimpleName(), function));
            } catch (ReflectiveOperationException ex) {
                OlapLoggers.BUILDER.error("Java functions plugin validation error", ex);
                throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_FAILED_ON_EMPTY_CONSTRUCTOR, nested.getName(), ex);
            }
        }
    }

    /**
     * Registers nothing if setup was not run or found no function. A copy is returned, so callers
     * cannot change the kept list.
     */
    @Override
    public List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException {
        for (OlapFunction function : functions) {
            repository.registerStandardFunction(function, overwriteExisting, true);
        }
        return new ArrayList<>(functions);
    }

    public String getClassName() {
        return className;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }
}
