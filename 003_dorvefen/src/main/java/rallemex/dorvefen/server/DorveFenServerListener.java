package rallemex.dorvefen.server;

import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.xmla.DorveFenXmlaComponent;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Follows the start of the server (e.g. an embedding application or a test); returning false from
 * an onBefore method stops the corresponding step.
 */
public interface DorveFenServerListener {

    /**
     * The server configuration to use instead of the one DORVEFEN_CONFIGURATION names.
     */
    @Nullable
    default File getServerConfigurationFile() {
        // Returning null falls back to DORVEFEN_CONFIGURATION, then to install/bin/dorveFen.xml.
        return null;
    }

    /**
     * Whether the server sets up log4j itself (false: the embedding application did it).
     */
    default boolean isLog4jConfigurationRequired() {
        // When false, configureLog4j returns at once: no log directory is set up and no appender
        // error handler is installed.
        return true;
    }

    default void onBeforeCreateAndSetup(OlapDirectories directories) {
    }

    default boolean onBeforeStart(DorveFenEngine engine) {
        return true;
    }

    default void onHttpComponentStarted(DorveFenHttpComponent httpComponent) {
    }

    default void onXmlaComponentStarted(DorveFenXmlaComponent xmlaComponent) {
    }

    default boolean onBeforeLoadOnStartupSchemas() {
        return true;
    }

    default void onStarted(DorveFenEngine engine) {
    }
}
