package rallemex.dorvefen.olap.component.command.builtin;

import jakarta.xml.bind.JAXBContext;
import rallemex.common.classes.CdInactiveClassRepository;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.authorization.permissions.service.OlapNotEnabledRolePermissionsService;
import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.dorvefen.cluster.master.request.M_NoCancellingRequestManager;
import rallemex.dorvefen.cluster.master.request.M_NoTimeoutRequestManager;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperties;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.directories.OlapClusterConfiguration;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.directories.OlapDirectoriesConfiguration;
import rallemex.dorvefen.housekeeper.M_DefaultHouseKeeper;
import rallemex.dorvefen.info.OlapMissingLixContent;
import rallemex.dorvefen.notification.OlapNotificationNopService;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.plugins.OlapEnginePluginInfo;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.runtime.OlapRuntimeFactory;
import rallemex.dorvefen.tenants.OlapTenantManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loads the MDX functions plugin of 006_plugin (its META-INF/plugin.xml alone in the plugins
 * directory of a temp install, its classes coming from the class path) the way the server does at
 * start, and checks its functions and method module are registered in the engine.
 */
public class OlapLoadAllPluginsHelperTest {

	/**
	 * The path is relative to the project directory. locate looks for it from the working
	 * directory upward, so the test also runs from a module directory.
	 */
	private static final String PLUGIN_XML = "006_plugin/src/main/resources/META-INF/plugin.xml";

	/**
	 * The engine properties that have no default value.
	 */
	private static final String OLAP_PROPERTIES = "<olapProperties>" +
			"<localeIdentifier>Neutral</localeIdentifier><visualMode>NON_VISUAL_TOTAL</visualMode>" +
			"<activeLoadCount>0</activeLoadCount><olapEngineSimultaneousRequestCount>0</olapEngineSimultaneousRequestCount>" +
			"<maxTablePartitionCount>-1</maxTablePartitionCount><maxUnresolvedRowsCount>1000</maxUnresolvedRowsCount>" +
			"<drillthroughDefaultMaxRows>1000</drillthroughDefaultMaxRows><toStrMaxSize>1000</toStrMaxSize>" +
			"<loadReadingQueueSize>1000</loadReadingQueueSize><loadReadingRowBatch>1000</loadReadingRowBatch><loadReadingThreadCount>1</loadReadingThreadCount>" +
			"<loadProcessingThreadCount>1</loadProcessingThreadCount><loadProcessingQueueSize>1000</loadProcessingQueueSize>" +
			"<cleanerActive>false</cleanerActive><cleanerDelay>60</cleanerDelay><cleanerFileCount>100</cleanerFileCount>" +
			"<factFileBufferSize>65536</factFileBufferSize><factFileSize>1048576</factFileSize>" +
			"<calcMemberMaxEvaluationFrameStackSize>1000</calcMemberMaxEvaluationFrameStackSize>" +
			"<functionMaxEvaluationFrameStackSize>1000</functionMaxEvaluationFrameStackSize>" +
			"<maxBufferSizeForCachingIterator>1000</maxBufferSizeForCachingIterator>" +
			"<excelFixDotMembers>false</excelFixDotMembers><excelFixFilterHelperSet>false</excelFixFilterHelperSet><excelFixXsdLong>false</excelFixXsdLong>" +
			"<compactSetInSubSelect>false</compactSetInSubSelect><visualTotalsIntermediateMembers>false</visualTotalsIntermediateMembers>" +
			"<calcMemberDefinedUniqueName>false</calcMemberDefinedUniqueName><duplicatedSolveOrderError>false</duplicatedSolveOrderError>" +
			"<mdxEvalUnknownMemberError>false</mdxEvalUnknownMemberError>" +
			"</olapProperties>";

	@Test
	public void loadsThe006PluginFunctions() throws Exception {
		// These assumptions skip the test, rather than fail it, when the 006_plugin classes or its
		// source tree are absent.
		Assumptions.assumeTrue(isOnClassPath("rallemex.dorvefen.plugin.olapfunctions.others.OlapVectorFunction"),
				"the classes of 006_plugin are not on the class path");
		final File pluginXml = locate(PLUGIN_XML);
		Assumptions.assumeTrue(pluginXml != null, "cannot find " + PLUGIN_XML);

		// Every data subdirectory named in readDirectories is created here, so each configured
		// directory exists before the engine starts.
		final File root = Files.createTempDirectory("dorvefen-plugins-").toFile();
		final File data = new File(root, "data");
		final File install = new File(root, "install");
		for (String dir : new String[]{"tmp", "plugins", "cubes", "schema-data", "offline", "builder", "mdx-queries", "roles", "users",
				"web-pub", "docs-repository", "scheduler", "backup", "gvi-services"}) {
			new File(data, dir).mkdirs();
		}
		// The plugin directory holds only META-INF/plugin.xml. Its classes resolve from the class
		// path, which is why the processors later receive no class from it.
		final File pluginDir = new File(new File(install, "plugins"), "006");
		new File(pluginDir, "META-INF").mkdirs();
		Files.copy(pluginXml.toPath(), new File(pluginDir, "META-INF/plugin.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// These properties are set before OlapRuntimeFactory.create and are never cleared, so they
		// stay set for the rest of the JVM.
		System.setProperty("dorveFen.install.dir", install.getAbsolutePath());
		System.setProperty("dorveFen.data.dir", data.getAbsolutePath());

		final OlapRuntime runtime = OlapRuntimeFactory.create();
		final OlapDirectories directories = OlapDirectories.create(runtime, false, readDirectories(data));
		// The configuration goes through JAXB and validate like any configuration file, with only
		// the properties that have no default.
		final OlapEngineComponentConfiguration configuration = (OlapEngineComponentConfiguration) JAXBContext.newInstance(OlapEngineComponentConfiguration.class)
				.createUnmarshaller().unmarshal(new StringReader("<olapEngineComponentConfiguration>" + OLAP_PROPERTIES + "</olapEngineComponentConfiguration>"));
		configuration.validate(new OlapUserDefinedProperties());
		final OlapMissingLixContent lix = OlapMissingLixContent.instance();
		final OlapEngineComponent engine = new OlapEngineComponent(lix, configuration, null, null, runtime, directories, new OlapFunctionRepository(),
				new CdInactiveClassRepository(), new OlapBuilderTableExecutorPool(), false);
		final OlapEngineApplicationContext applicationContext = new OlapEngineApplicationContext(new OlapClusterConfiguration(false), false,
				new OlapTenantManager(runtime), false, false, new OlapNotificationNopService(), runtime, null, directories, new OlapUserDefinedProperties(),
				new OlapNotEnabledRolePermissionsService(), new MapServiceConfiguration(), new OlapCacheManager(engine), engine,
				new OlapMdxExecutorsManager(lix.isSimultaneousMdxQueryAvailable(), lix.isMultithreadedMdxQueryAvailable(), configuration.getMdxEvalConfiguration()),
				new DorveFenRequestStatusManager(M_NoCancellingRequestManager.INSTANCE, M_NoTimeoutRequestManager.INSTANCE),
				new M_BackupManagerContainer(lix.isBackupAvailable(), configuration.getBackupConfiguration()), new M_DefaultHouseKeeper());
		final OlapEngineRequestContext requestContext = new OlapEngineRequestContext(
				new OlapEngineSessionContext(applicationContext, false, "test-session", new OlapAnonymousPrincipal()), OlapRequestId.next(OlapRequestType.UX), false);

		final OlapFunctionRepository functions = engine.getFunctionRepository();
		// These two names must be absent before loading, so the lookups after loading prove the
		// plugin added them.
		assertNull(functions.lookupFunction("Vector"), "Vector is not a built-in function");
		assertNull(functions.lookupFunction("Percentile"), "Percentile is not a built-in function");

		final List<Class<?>> processed = new ArrayList<>();
		// The processors array holds a null entry, and this call has to get past it without
		// failing.
		new OlapLoadAllPluginsHelper(new CdVFileSystem(), requestContext, null, new OlapConfPluginClassProcessor[]{processed::add, null})
				.loadAllPlugins(engine.getLixContent());

		// A null error list means the loader recorded no error for that location.
		assertNull(engine.getAllPluginsInfo().getErrors(pluginDir), () -> "loading errors : " + engine.getAllPluginsInfo().getErrors(pluginDir));
		for (String name : new String[]{"Vector", "VectorN", "Matrix", "Percentile", "LookupByKey", "HVaR", "WAvg"}) {
			assertNotNull(functions.lookupFunction(name), "function [" + name + "] registered by the plugin");
		}
		assertNotNull(engine.getModuleMethodsRepository().lookupModule("J"), "method module [J] registered by the plugin");

		final OlapEnginePluginInfo plugin = engine.getAllPluginsInfo().lookupPlugin("mdx-functions");
		assertNotNull(plugin, "plugin [mdx-functions] known to the engine");
		assertEquals(pluginDir, plugin.getLocation());
		// The plugin registers 32 functions. The loop above checks only a sample of their names.
		assertEquals(32, plugin.getRegisteredFunctions().size());
		assertEquals(1, plugin.getRegisteredModuleMethods().size());
		assertTrue(processed.isEmpty(), "a plugin directory without classes gives no class to the processors");

		// Loading again starts from the built-in functions, with an additional plugins directory
		// holding a jar plugin: the processors see the classes of the jar.
		final File additional = new File(root, "additional-plugins");
		additional.mkdirs();
		final String vectorN = "rallemex.dorvefen.plugin.olapfunctions.others.OlapVectorNFunction";
		final File jar = new File(additional, "extra.jar");
		// The jar is self-contained: its plugin.xml names VectorN, and the class bytes are copied
		// in from the class path.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("META-INF/plugin.xml"));
			out.write(("<plugins><name>extra</name><olapFunction className=\"" + vectorN + "\" overwriteExisting=\"true\"/></plugins>")
					.getBytes(StandardCharsets.UTF_8));
			final String classEntry = vectorN.replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(classEntry));
			try (InputStream in = OlapLoadAllPluginsHelperTest.class.getClassLoader().getResourceAsStream(classEntry)) {
				in.transferTo(out);
			}
		}
		// The list is cleared so that only the classes handed over during the second load are
		// counted.
		processed.clear();
		new OlapLoadAllPluginsHelper(new CdVFileSystem(), requestContext, additional, new OlapConfPluginClassProcessor[]{processed::add})
				.loadAllPlugins(engine.getLixContent());
		assertNull(engine.getAllPluginsInfo().getErrors(pluginDir), () -> "loading errors : " + engine.getAllPluginsInfo().getErrors(pluginDir));
		assertNull(engine.getAllPluginsInfo().getErrors(jar), () -> "loading errors : " + engine.getAllPluginsInfo().getErrors(jar));
		// Vector comes from the directory plugin, which the second load must register again.
		assertNotNull(functions.lookupFunction("Vector"));
		final OlapEnginePluginInfo extra = engine.getAllPluginsInfo().lookupPlugin("extra");
		assertNotNull(extra, "plugin [extra] known to the engine");
		assertEquals(jar, extra.getLocation());
		assertEquals(1, extra.getRegisteredFunctions().size());
		// Only the jar's class reaches the processors. The directory plugin, having no classes of
		// its own, adds none.
		assertEquals(List.of(Class.forName(vectorN)), processed);
	}

	private static boolean isOnClassPath(String className) {
		try {
			// Passing false for initialize keeps the check from running the class's static
			// initializers.
			Class.forName(className, false, OlapLoadAllPluginsHelperTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException ex) {
			return false;
		}
	}

	/**
	 * The file of the project, from the project directory or from the directory of a module.
	 */
	private static File locate(String path) {
		// The search walks from the working directory up to the file system root and returns null
		// when no level has the file.
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			final File file = new File(dir, path);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	private static OlapDirectoriesConfiguration readDirectories(File data) throws Exception {
		final String d = data.getAbsolutePath();
		// Each directory points into data, matching the subdirectories the test creates there.
		final String xml = "<directories>" +
				"<dataDirectory value='" + d + "'/>" +
				"<tmpDirectory value='" + d + "/tmp'/>" +
				"<pluginsDirectory value='" + d + "/plugins'/>" +
				"<cubesDirectory value='" + d + "/cubes'/>" +
				"<schemaDataDirectory value='" + d + "/schema-data'/>" +
				"<offlineDirectory value='" + d + "/offline'/>" +
				"<builderDirectory value='" + d + "/builder'/>" +
				"<mdxQueriesDirectory value='" + d + "/mdx-queries'/>" +
				"<rolesDirectory value='" + d + "/roles'/>" +
				"<usersDirectory value='" + d + "/users'/>" +
				"<webPubDirectory value='" + d + "/web-pub'/>" +
				"<docsRepositoryDirectory value='" + d + "/docs-repository'/>" +
				"<schedulerDirectory value='" + d + "/scheduler'/>" +
				"<backupDirectory value='" + d + "/backup'/>" +
				"<gviServiceDirectory value='" + d + "/gvi-services'/>" +
				"</directories>";
		return (OlapDirectoriesConfiguration) JAXBContext.newInstance(OlapDirectoriesConfiguration.class).createUnmarshaller().unmarshal(new StringReader(xml));
	}

	/**
	 * An in-memory service configuration that starts empty. getConfigurationProperties returns a
	 * new list of the keys, in HashMap order, with no fixed order.
	 */
	private static final class MapServiceConfiguration implements IOlapServiceConfiguration {
		private final Map<String, Object> properties = new HashMap<>();

		@Override
		public List<String> getConfigurationProperties() {
			return new ArrayList<>(properties.keySet());
		}

		@Override
		public Object getConfigurationProperty(String name) {
			return properties.get(name);
		}

		@Override
		public void setConfigurationProperty(String name, Object value) {
			properties.put(name, value);
		}
	}
}
