/*
 * Sets up Log4j 2 in code: a console or file appender with a fixed pattern and a root threshold, a
 * reconfiguration from an XML location, a change of root level, and shutdown. The public shutdown
 * flag is set by shutdown() and cleared by each configure variant except the XML one.
 * prevConfigurationLevel lets configure(Level) skip rebuilding when the same level is requested
 * again. Status messages go through the Log4j 1.x Logger API.
 */
package rallemex.common.utils;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.util.NetUtils;

public abstract class CdLog4jUtils {
    public static boolean shutdown = false;

    static Level prevConfigurationLevel;

    public static void init() {
    }

    public static void configure(Level level) {
        shutdown = false;
        // The stored level starts as null, so the first call always builds a configuration. Only
        // this method records the level, so after configureForFile or the XML form, asking again
        // for the last console level is skipped and leaves the other configuration in place.
        if (level.equals(prevConfigurationLevel))
            return;        // nothing to do

        BuiltConfiguration configuration = createConfiguration(level);
        Configurator.reconfigure(configuration);

        prevConfigurationLevel = level;

        info("[ic3] Log4j 2 console initialized (" + level + ")");
    }

    public static BuiltConfiguration createConfiguration(Level threshold) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("ic3-console");

        // The pattern pads or truncates the thread name to 20 characters and the level to 5, then
        // prints the time with its zone, the message and a newline.
        AppenderComponentBuilder console = builder.newAppender("Console", "Console")
                .addAttribute("target", "SYSTEM_OUT")
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", "[%20.20t] [%5.5p] (%d{HH:mm:ss.SSS z}) %m%n"));

        RootLoggerComponentBuilder root = builder.newRootLogger(threshold).add(builder.newAppenderRef(console.getName()));

        builder.add(console);
        builder.add(root);

        return builder.build();
    }

    public static void configure(String xml) {
        info("[ic3] Log4j 2 configure from XML [" + xml + "] started");
        // NetUtils.toURI accepts either a file path or a URI string.
        Configurator.reconfigure(NetUtils.toURI(xml));
        info("[ic3] Log4j 2 configure from XML [" + xml + "] done");
    }

    public static void shutdown() {
        shutdown = true;
        try {
            // Runtime exceptions from shutdown are swallowed, so this method does not throw them.
            LogManager.shutdown();
        } catch (RuntimeException e) {
            // do nothing
        }
    }

    public static void configure() {
        shutdown = false;
        // Level.ALL lets every event through to the console.
        configure(Level.ALL);
    }

    /**
     * Builds the same layout as the console setup but with a File appender; it does not update
     * prevConfigurationLevel.
     */
    public static void configureForFile(String filename, Level threshold) {
        shutdown = false;
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("ic3-file");

        AppenderComponentBuilder file = builder.newAppender("File", "File")
                .addAttribute("fileName", filename)
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", "[%20.20t] [%5.5p] (%d{HH:mm:ss.SSS z}) %m%n"));

        RootLoggerComponentBuilder root = builder.newRootLogger(threshold).add(builder.newAppenderRef(file.getName()));

        builder.add(file);
        builder.add(root);

        Configurator.reconfigure(builder.build());
    }

    public static void configureLevel(Level level) {
        // Sets the root logger and every logger beneath it to the level while keeping the current
        // appenders.
        LoggerContext context = LoggerContext.getContext(false);
        LoggerConfig config = context.getConfiguration().getRootLogger();
        Configurator.setAllLevels(config.getName(), level);
    }

    private static void info(String message) {
        Logger.getLogger("dorveFen.general").info(message);
    }
}
