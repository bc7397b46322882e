/*
 * Collects what one configured plugin contributes to the engine: functions, module method
 * factories, builder classes and authentication classes, each kept in its own list next to the
 * plugin's configuration container. The add methods append in call order and keep duplicates. The
 * getters return the live lists, so changes made through them show up in this object. Name and
 * location are read from the container on each call.
 */
package rallemex.dorvefen.olap.component.plugins;

import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginContainer;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OlapEnginePluginInfo {

    private final OlapConfPluginContainer container;
    /**
     * All four lists start empty and are mutable, and nothing here synchronises access to them.
     */
    private final List<OlapFunction> registeredFunctions = new ArrayList<>();
    private final List<OlapModuleMethodCallInstrFactory> registeredModuleMethods = new ArrayList<>();
    private final List<Class> registeredBuilderClasses = new ArrayList<>();
    private final List<Class> registeredAuthenticationClasses = new ArrayList<>();

    public OlapEnginePluginInfo(OlapConfPluginContainer container) {
        this.container = container;
    }

    public OlapConfPluginContainer getContainer() {
        return container;
    }

    public String getName() {
        return container.getName();
    }

    public File getLocation() {
        return container.getLocation();
    }

    public void addRegisteredFunctions(List<OlapFunction> functions) {
        registeredFunctions.addAll(functions);
    }

    public List<OlapFunction> getRegisteredFunctions() {
        return registeredFunctions;
    }

    /**
     * Adds a single factory per call, unlike addRegisteredFunctions, which appends a whole list.
     */
    public void addRegisteredModuleMethods(OlapModuleMethodCallInstrFactory methods) {
        registeredModuleMethods.add(methods);
    }

    public List<OlapModuleMethodCallInstrFactory> getRegisteredModuleMethods() {
        return registeredModuleMethods;
    }

    public void addRegisteredBuilderClass(Class clazz) {
        registeredBuilderClasses.add(clazz);
    }

    public List<Class> getRegisteredBuilderClasses() {
        return registeredBuilderClasses;
    }

    public void addRegisteredAuthenticationClass(Class clazz) {
        registeredAuthenticationClasses.add(clazz);
    }

    public List<Class> getRegisteredAuthenticationClasses() {
        return registeredAuthenticationClasses;
    }

    @Override
    public String toString() {
        // Prints as the container's name.
        return getName();
    }
}
