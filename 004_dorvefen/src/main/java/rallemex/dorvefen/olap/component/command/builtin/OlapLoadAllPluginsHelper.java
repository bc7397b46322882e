package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.common.exception.CdError;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginContainer;
import rallemex.dorvefen.configuration.component.plugins.builder.OlapConfBuilderPlugin;
import rallemex.dorvefen.configuration.component.plugins.function.OlapConfFunctionPlugin;
import rallemex.dorvefen.configuration.component.plugins.intializer.OlapConfAuthenticationServicePlugin;
import rallemex.dorvefen.configuration.component.plugins.intializer.OlapConfInitializerPlugin;
import rallemex.dorvefen.configuration.component.plugins.localization.OlapConfLocalizationPlugin;
import rallemex.dorvefen.configuration.component.plugins.method.OlapConfMethodsPlugin;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.plugins.OlapEnginePluginInfo;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.plugin.OlapPluginClassLoader;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Loads every plugin of the install plugins directory and of the additional plugins directory: each
 * entry (a directory or a jar) holding a META-INF/plugin.xml is a plugin, any other one a dependency
 * added to the class path of the plugins. The engine's plugin repositories are cleared first, then
 * the entries of each plugin are set up with the plugins class loader (which falls back to the
 * application one) and registered; errors are kept per plugin location.
 */
public class OlapLoadAllPluginsHelper {

    private static final String PLUGIN_XML = "META-INF/plugin.xml";

    private final CdVFileSystem vfs;
    private final OlapEngineComponent engine;
    private final File installPluginsDirectory;
    @Nullable
    private final File additionalPlugins;
    private final OlapConfPluginClassProcessor[] classProcessors;

    public OlapLoadAllPluginsHelper(CdVFileSystem vfs, OlapEngineRequestContext requestContext, @Nullable File additionalPlugins,
                                    OlapConfPluginClassProcessor[] classProcessors) {
        this(vfs, requestContext.getOlapEngineComponent(), requestContext.getApplicationContext().getRuntime().getInstallPluginsDirectory(),
             additionalPlugins, classProcessors);
    }

    public OlapLoadAllPluginsHelper(CdVFileSystem vfs, OlapEngineComponent engine, File installPluginsDirectory, @Nullable File additionalPlugins,
                                    OlapConfPluginClassProcessor[] classProcessors) {
        this.vfs = vfs;
        this.engine = engine;
        this.installPluginsDirectory = installPluginsDirectory;
        this.additionalPlugins = additionalPlugins;
        this.classProcessors = classProcessors;
    }

    /**
     * lixContent: the byte code of the licensed plugin classes (may be null).
     */
    public void loadAllPlugins(@Nullable OlapLixContent lixContent) {
        // One id ties together the log lines and the clearing of this run.
        final String uuid = UUID.randomUUID().toString();
        OlapLoggers.PLUGINS.info("[plugins] loading all plugins [" + uuid + "] from [" + installPluginsDirectory + "]"
                                 + (additionalPlugins != null ? " and [" + additionalPlugins + "]" : ""));
        engine.clearAllPlugins(uuid);

        final List<File> locations = new ArrayList<>();
        // Locations of the install directory come before those of the additional one; each group
        // is sorted on its own, so the two are not merged by name.
        collectLocations(installPluginsDirectory, locations);
        if (additionalPlugins != null) {
            collectLocations(additionalPlugins, locations);
        }
        engine.addAllPluginsLocations(locations);

        // Every location is on the class path before any plugin class is loaded, so a plugin may
        // use the classes of its dependencies and of the other plugins.
        final OlapPluginClassLoader classLoader = new OlapPluginClassLoader(lixContent);
        final List<OlapConfPluginContainer> containers = new ArrayList<>();
        final Set<String> names = new HashSet<>();
        for (File location : locations) {
            // Every location goes on the class path, including a jar that cannot be read and is
            // then taken as a dependency.
            classLoader.setupLocation(location);
            if (!hasPluginXml(location)) {
                OlapLoggers.PLUGINS.info("[plugins] dependency [" + location + "]");
                engine.addPluginDependency(location);
                continue;
            }
            try {
                final OlapConfPluginContainer container = readContainer(location);
                // Without a name in plugin.xml the file name is used as it is, so a jar gives a
                // name such as "foo.jar", extension included.
                final String name = container.getName() != null ? container.getName() : location.getName();
                // On a duplicate name the later location is rejected and reported, so the first
                // one in location order (install directory first) keeps the name.
                if (!names.add(name)) {
                    throw new OlapConfigurationException(OlapConfigurationErrorCode.DUPLICATED_PLUGIN_NAME, name);
                }
                engine.addPluginContainer(name, location, container);
                containers.add(container);
            } catch (OlapConfigurationException ex) {
                OlapLoggers.PLUGINS.error("[plugins] plugin [" + location + "] not loaded", ex);
                engine.addPluginLocationErrors(location, List.of(ex.getError()));
            }
        }

        // Only containers read and registered without error get here, in location order.
        for (OlapConfPluginContainer container : containers) {
            loadPlugin(container, classLoader);
        }

        engine.onAllPluginsLoaded();
        OlapLoggers.PLUGINS.info("[plugins] loading all plugins [" + uuid + "] completed : " + containers.size() + " plugin(s)");
    }

    /**
     * The directories and jars of the directory, by name.
     */
    private void collectLocations(File directory, List<File> locations) {
        // A missing directory is only logged, never reported as a location error.
        if (!directory.isDirectory()) {
            OlapLoggers.PLUGINS.info("[plugins] no plugins directory [" + directory + "]");
            return;
        }
        final List<File> entries = new ArrayList<>();
        try {
            // Directories and jars are accepted, the extension compared without case, so "A.JAR"
            // counts as a jar.
            vfs.forEachFile(directory, path -> Files.isDirectory(path) || path.getFileName().toString().toLowerCase().endsWith(".jar"),
                            file -> entries.add(file.path.toFile()));
        } catch (IOException ex) {
            OlapLoggers.PLUGINS.error("[plugins] cannot list the plugins directory [" + directory + "]", ex);
            // The error is reported on the directory, and the entries listed before the failure
            // are still kept.
            engine.addPluginLocationErrors(directory, List.of(new OlapConfigurationException(ex, OlapConfigurationErrorCode.IO_ERROR, directory.getPath()).getError()));
        }
        // Natural File order compares pathnames, with case mattering on some platforms and not on
        // others.
        entries.sort(null);
        locations.addAll(entries);
    }

    private static boolean hasPluginXml(File location) {
        if (location.isDirectory()) {
            return new File(location, PLUGIN_XML).isFile();
        }
        try (JarFile jar = new JarFile(location)) {
            return jar.getEntry(PLUGIN_XML) != null;
        } catch (IOException ex) {
            OlapLoggers.PLUGINS.warn("[plugins] cannot read the jar [" + location + "] : " + ex.getMessage());
            return false;
        }
    }

    private static OlapConfPluginContainer readContainer(File location) throws OlapConfigurationException {
        try (Reader reader = OlapConfPluginContainer.getLocationReader(location)) {
            final OlapConfPluginContainer container = (OlapConfPluginContainer) JAXBContext.newInstance(OlapConfPluginContainer.class)
                .createUnmarshaller().unmarshal(reader);
            // loadPlugin reads the location back from the container.
            container.setLocation(location);
            return container;
        } catch (IOException ex) {
            throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.IO_ERROR, location.getPath());
        } catch (JAXBException ex) {
            throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.XML_ERROR, location.getPath());
        }
    }

    /**
     * Each entry is set up and registered on its own: a failing one is reported and the others are
     * still registered.
     */
    private void loadPlugin(OlapConfPluginContainer container, ClassLoader classLoader) {
        final File location = container.getLocation();
        OlapLoggers.PLUGINS.info("[plugins] loading plugin [" + container.getName() + "] from [" + location + "]");

        final OlapEnginePluginInfo info = new OlapEnginePluginInfo(container);
        final List<CdError> errors = new ArrayList<>();
        // The builder classes and the classes of the location, each given once to the processors.
        final Set<Class<?>> pluginClasses = new LinkedHashSet<>();

        for (OlapConfFunctionPlugin function : container.getFunctions()) {
            try {
                function.setupAndValidate(classLoader);
                info.addRegisteredFunctions(engine.registerUserDefinedFunction(function));
            } catch (OlapConfigurationException ex) {
                onError(container, errors, ex);
            }
        }

        for (OlapConfMethodsPlugin methods : container.getMethods()) {
            try {
                methods.setupAndValidate(classLoader);
                info.addRegisteredModuleMethods(engine.registerModuleMethods(methods));
            } catch (OlapConfigurationException ex) {
                onError(container, errors, ex);
            }
        }

        for (OlapConfBuilderPlugin builder : container.getBuilders()) {
            try {
                builder.setupAndValidate(classLoader);
                final Class<?> builderClass = engine.registerUserDefinedBuilderClass(builder);
                info.addRegisteredBuilderClass(builderClass);
                pluginClasses.add(builderClass);
            } catch (OlapConfigurationException ex) {
                onError(container, errors, ex);
            }
        }

        for (OlapConfLocalizationPlugin localization : container.getLocalizations()) {
            try {
                localization.setupAndValidate(classLoader);
            } catch (OlapConfigurationException ex) {
                onError(container, errors, ex);
            }
        }

        final OlapConfAuthenticationServicePlugin authenticationService = container.getAuthenticationService();
        if (authenticationService != null) {
            try {
                authenticationService.setupAndValidate(classLoader);
                final Class<?> serviceClass = engine.registerUserDefinedAuthenticationService(authenticationService);
                // Registering may give no class, and then nothing is recorded in the info.
                if (serviceClass != null) {
                    info.addRegisteredAuthenticationClass(serviceClass);
                }
            } catch (OlapConfigurationException ex) {
                onError(container, errors, ex);
            }
        }

        // Location classes are loaded only when there are processors. A processor's exception is
        // not caught and ends the whole load.
        if (classProcessors.length > 0) {
            // Builder classes come first; the set drops them when the location listing holds them
            // again.
            pluginClasses.addAll(loadLocationClasses(location, classLoader));
            for (Class<?> pluginClass : pluginClasses) {
                for (OlapConfPluginClassProcessor processor : classProcessors) {
                    if (processor != null) {
                        processor.process(pluginClass);
                    }
                }
            }
        }

        // Initialization runs last, even when entries above have failed.
        final OlapConfInitializerPlugin initialization = container.getInitialization();
        if (initialization != null) {
            try {
                initialization.setupAndValidate(classLoader);
                initialization.initialize();
            } catch (OlapConfigurationException ex) {
                onError(container, errors, ex);
            }
        }

        // The info is added even with errors, so a partly set up plugin keeps what it did
        // register.
        engine.addPluginInfo(info);
        if (!errors.isEmpty()) {
            OlapLoggers.PLUGINS.error("[plugins] plugin [" + container.getName() + "] loaded with " + errors.size() + " error(s)");
            engine.addPluginLocationErrors(location, errors);
        }
    }

    private static void onError(OlapConfPluginContainer container, List<CdError> errors, OlapConfigurationException ex) {
        OlapLoggers.PLUGINS.error("[plugins] plugin [" + container.getName() + "] : " + ex.getMessage(), ex);
        errors.add(ex.getError());
    }

    /**
     * Every class the plugin location holds (one that cannot be loaded is skipped).
     */
    private static List<Class<?>> loadLocationClasses(File location, ClassLoader classLoader) {
        final List<Class<?>> classes = new ArrayList<>();
        for (String className : listClassNames(location)) {
            try {
                classes.add(classLoader.loadClass(className));
            } catch (ClassNotFoundException | LinkageError ex) {
                OlapLoggers.PLUGINS.warn("[plugins] class [" + className + "] of [" + location + "] not loaded : " + ex);
            }
        }
        return classes;
    }

    private static List<String> listClassNames(File location) {
        final List<String> names = new ArrayList<>();
        if (location.isDirectory()) {
            final Path root = location.toPath();
            try (Stream<Path> paths = Files.walk(root)) {
                // Paths are taken relative to the root and use '/', so "com/x/A.class" becomes
                // "com.x.A" on every platform.
                paths.filter(path -> path.toString().endsWith(".class"))
                     .forEach(path -> names.add(asClassName(root.relativize(path).toString().replace(File.separatorChar, '/'))));
            } catch (IOException ex) {
                OlapLoggers.PLUGINS.warn("[plugins] cannot list the classes of [" + location + "] : " + ex.getMessage());
            }
        } else {
            try (JarFile jar = new JarFile(location)) {
                final Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    final String entry = entries.nextElement().getName();
                    if (entry.endsWith(".class")) {
                        names.add(asClassName(entry));
                    }
                }
            } catch (IOException ex) {
                OlapLoggers.PLUGINS.warn("[plugins] cannot list the classes of [" + location + "] : " + ex.getMessage());
            }
        }
        // Module and package descriptors are not classes that can be loaded.
        names.removeIf(name -> name.endsWith("module-info") || name.endsWith("package-info"));
        return names;
    }

    private static String asClassName(String entry) {
        // "com/x/Foo$Bar.class" gives "com.x.Foo$Bar": the suffix is cut and '/' turned into '.'.
        return entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
    }
}
