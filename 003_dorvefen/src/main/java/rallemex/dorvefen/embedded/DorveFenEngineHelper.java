package rallemex.dorvefen.embedded;

import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaQuery;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Start-up helpers of the engine.
 */
public final class DorveFenEngineHelper {

	private DorveFenEngineHelper() {
	}

	/**
	 * The log directory as set up by the log4j configuration of the server.
	 */
	public static String getLogDirectoryValue() {
		// The system property wins. Without it, "logs" resolves against the working directory.
		final String value = System.getProperty(DorveFenServerConfiguration.IC_CUBE_LOG_DIRECTORY);
		return value != null ? value : new File("logs").getAbsolutePath();
	}

	/**
	 * Loads, in a thread of its own, the deployed schemas flagged as "load on startup".
	 */
	public static void setUpLoadOnStartupSchemas(DorveFenEngine engine, OlapEngineComponent olapEngine) {
		// The loads run in a thread of their own so that start-up does not wait for them. An
		// unexpected error is logged through the server logger.
		final Thread thread = new Thread(() -> {
			try {
				loadOnStartupSchemas(engine, olapEngine);
			} catch (RuntimeException ex) {
				OlapLoggers.GENERAL.error("load on startup schemas : unexpected error", ex);
			}
		}, "load-on-startup-schemas");
		// As a daemon, the thread never keeps the JVM alive, and loading stops when the server
		// exits.
		thread.setDaemon(true);
		thread.start();
	}

	private static void loadOnStartupSchemas(DorveFenEngine engine, OlapEngineComponent olapEngine) {
		final OlapRuntimeContext context = OlapRuntimeContext.create(engine.getOlapEngineApplicationContext());
		final OlapEngineSchemaDefFactoryHelper factories = olapEngine.getDeployedSchemaDefFactoryHelper(context);
		final List<File> files = new ArrayList<>();
		// The first pass only collects the files. An invalid definition is logged and skipped, and
		// the lambda returns true for every entry.
		factories.foreachSchemaFactoryInfo(info -> {
			try {
				final IOlapBuilderSchemaDefFactory factory = factories.unmarshallXmlFactory(info.getFile());
				if (factory.isLoadOnStartup()) {
					files.add(info.getFile());
				}
			} catch (Exception ex) {
				OlapLoggers.GENERAL.error("load on startup schema [" + info.getName() + "] : invalid definition", ex);
			}
			return true;
		});
		OlapLoggers.GENERAL.info("load on startup schemas : " + files.size() + " schema(s)");
		// One administrator session serves every load and is destroyed once, after the last one.
		final DorveFenEngineUserHelper user = engine.createDorveFenUserSessionContext(IOlapContextLoggers.DEFAULT);
		try {
			for (File file : files) {
				OlapLoggers.GENERAL.info("load on startup schema : " + file.getAbsolutePath());
				try {
					// Schemas load one after another; a failed load is logged and the next one is
					// still tried.
					engine.submitAndWaitGwtRequestEx(new GwtLoadSchemaQuery(file.getAbsolutePath(), false), user);
				} catch (RuntimeException ex) {
					OlapLoggers.GENERAL.error("load on startup schema [" + file.getName() + "] : error", ex);
				}
			}
		} finally {
			user.onDestroyed();
		}
	}
}
