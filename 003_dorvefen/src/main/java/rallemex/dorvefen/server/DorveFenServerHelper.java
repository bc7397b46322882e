package rallemex.dorvefen.server;

import rallemex.common.runtime.CdEnvironment;
import rallemex.common.stream.CdInfoLogPrintStream;
import rallemex.common.utils.CdLog4jUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.http.DorveFenHttpComponentConfiguration;
import rallemex.dorvefen.server.version.DorveFenServerVersion;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.jetbrains.annotations.Nullable;

/**
 * Start-up steps of the server: reading its configuration and setting up log4j.
 */
public final class DorveFenServerHelper {

    /**
     * Environment entry naming the server configuration file.
     */
    public static final String ENV_CONFIGURATION = "DORVEFEN_CONFIGURATION";

    /**
     * Configuration used when DORVEFEN_CONFIGURATION is not set: install/bin/dorveFen.xml.
     */
    public static final String DEFAULT_CONFIGURATION_NAME = "dorveFen.xml";

    /**
     * Log4j 2 configuration looked for in install/bin (optional).
     */
    public static final String LOG4J_CONFIGURATION_NAME = "dorveFen-log4j2.xml";

    private DorveFenServerHelper() {
    }

    /**
     * Order of precedence: the listener's file, then DORVEFEN_CONFIGURATION when it is not empty,
     * then install/bin/dorveFen.xml. Whether the file exists is not checked here.
     */
    public static File getServerConfigurationFile(@Nullable DorveFenServerListener listener, OlapRuntime runtime) {
        final File fromListener = listener != null ? listener.getServerConfigurationFile() : null;
        if (fromListener != null) {
            return fromListener;
        }
        final String fromEnv = CdEnvironment.getEnv(ENV_CONFIGURATION);
        if (CdStringUtils.isNotEmpty(fromEnv)) {
            return new File(fromEnv);
        }
        return new File(runtime.getInstallBinDirectory(), DEFAULT_CONFIGURATION_NAME);
    }

    public static DorveFenServerConfiguration getServerConfiguration(@Nullable DorveFenServerListener listener, OlapRuntime runtime) {
        final File file = getServerConfigurationFile(listener, runtime);
        // Logged before the check, so the path that was looked for appears even when the start
        // fails.
        OlapLoggers.SERVER.info("[startup] configuration file [" + file.getAbsolutePath() + "]");
        // A missing path or a directory fails here, before parsing. The message names the
        // environment entry to set.
        if (!file.isFile()) {
            throw new RuntimeException("dorveFen configuration error : missing configuration file [" + file.getAbsolutePath() + "] (see " + ENV_CONFIGURATION + ")");
        }
        try {
            return DorveFenServerConfiguration.parseFromXml(file);
        } catch (JAXBException | IOException ex) {
            throw new RuntimeException("dorveFen configuration error : [" + file.getAbsolutePath() + "]", ex);
        }
    }

    /**
     * Logs go to the "logs" directory of the data directory (or the directory named by the
     * dorveFen.logDirectory system property); install/bin/dorveFen-log4j2.xml, when present,
     * replaces the default file configuration.
     */
    public static void configureLog4j(@Nullable DorveFenServerListener listener, OlapRuntime runtime, OlapDirectories directories) {
        // A listener that set up log4j itself skips every step below, including the appender error
        // handlers.
        if (listener != null && !listener.isLog4jConfigurationRequired()) {
            return;
        }
        // An explicit dorveFen.logDirectory property wins. Otherwise the data directory's logs
        // folder is used, as resolved by the runtime.
        final String logDirectoryValue = System.getProperty(DorveFenServerConfiguration.IC_CUBE_LOG_DIRECTORY);
        final File logDirectory = CdStringUtils.isNotEmpty(logDirectoryValue)
                ? new File(logDirectoryValue)
                : runtime.getLogFileSystemRoot(new File(directories.getDataDirectory__(), "logs"));
        // mkdirs also creates any missing parents. If the directory cannot be created, the
        // start-up stops.
        if (!logDirectory.exists() && !logDirectory.mkdirs()) {
            throw new RuntimeException("dorveFen log configuration error : cannot create the log directory [" + logDirectory.getAbsolutePath() + "]");
        }
        // Written back as an absolute path before the log4j configuration is loaded, so that
        // configuration can refer to the property.
        System.setProperty(DorveFenServerConfiguration.IC_CUBE_LOG_DIRECTORY, logDirectory.getAbsolutePath());
        final File xml = new File(runtime.getInstallBinDirectory(), LOG4J_CONFIGURATION_NAME);
        if (xml.isFile()) {
            CdLog4jUtils.configure(xml.getAbsolutePath());
        } else {
            // Without a custom file, the fallback is a single INFO-level dorveFen.log in the log
            // directory.
            CdLog4jUtils.configureForFile(new File(logDirectory, "dorveFen.log").getAbsolutePath(), Level.INFO);
        }
        // Runs after the configuration is loaded, so every appender it created gets an error
        // handler.
        final LoggerContext context = LoggerContext.getContext(false);
        for (Appender appender : context.getConfiguration().getAppenders().values()) {
            appender.setHandler(new DorveFenServerLoggerErrorHandler(appender.getName()));
        }
        // Set after the configuration is loaded, through the log4j 1.x API, so this level applies
        // over the one the file gave jetty.
        org.apache.log4j.Logger.getLogger("org.eclipse.jetty").setLevel(org.apache.log4j.Level.INFO);
        // Logged after the setup, so the line goes to the newly configured appenders.
        OlapLoggers.SERVER.info("[startup] log directory [" + logDirectory.getAbsolutePath() + "]");
    }

    /**
     * Writes to the SERVER logger at info level, one line per entry. An absent component shows as
     * - or false.
     */
    public static void recapConfiguration(OlapRuntime runtime, DorveFenServerConfiguration configuration, OlapDirectories directories) {
        final PrintStream out = new CdInfoLogPrintStream(OlapLoggers.SERVER);
        out.println();
        out.println("-- configuration -----");
        out.println();
        out.println("  version       : " + DorveFenServerVersion.get().asString());
        out.println("  configuration : " + (configuration.getXmlFile() != null ? configuration.getXmlFile().getAbsolutePath() : "-"));
        out.println("  server id     : " + configuration.getId());
        out.println("  environment   : " + configuration.getEnvironmentName());
        out.println("  install       : " + runtime.getInstallDirectory().getAbsolutePath());
        out.println("  data          : " + directories.getDataDirectory__().getAbsolutePath());
        out.println("  multi-tenant  : " + configuration.isWithMultiTenant());
        final DorveFenHttpComponentConfiguration http = configuration.getHttpConfiguration();
        // A null host name shows as *, so port 8080 prints as *:8080.
        out.println("  HTTP          : " + (http != null ? (http.getHostName() != null ? http.getHostName() : "*") + ":" + http.getPortNumber() : "-"));
        out.println("  XMLA          : " + (configuration.getXmlaConfiguration() != null));
        out.println("  UX            : " + (configuration.getUxConfiguration() != null));
        out.println("  GVI           : " + (configuration.getGviConfiguration() != null));
        out.println("  authentication: " + configuration.getAuthenticationService().getServiceClass());
        out.println("  authorization : " + configuration.getAuthorizationService().getServiceClass());
        // Properties are listed in their configured order, one name : value line each.
        configuration.getProperties().getOrderedProperties().forEach(p -> out.println("  " + p.fst + " : " + p.snd));
        out.println();
    }
}
