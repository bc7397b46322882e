/*
 * Starts and stops the server process. start_main parses command-line options, configures logging,
 * registers a shutdown hook and reads the server configuration. It then creates the directories,
 * resolves the LIX content and copies configuration values into static flags of other classes.
 * After that it builds the notification service, creates and starts the DorveFenEngine, and
 * optionally adds a tray icon and a file watcher. All state is static: the engine, the watcher,
 * the stopping flag, the listener and the fatal error handler. start_main and shutdown both read
 * and write these fields, so there is one server per JVM. shutdown can run more than once, because
 * only its first call does any work.
 */
package rallemex.dorvefen.server;

import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.common.runtime.CdEnvironment;
import rallemex.common.security.CdPassword;
import rallemex.common.stream.CdInfoLogPrintStream;
import rallemex.common.utils.CdLog4jUtils;
import rallemex.common.utils.CdPasswordUtils;
import rallemex.common.utils.CdResourceUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.version.CdVersion;
import rallemex.common.xml.CdPasswordXmlAdapter;
import rallemex.dorvefen.authorization.definition.application.OlapRoleDefinitionHelper;
import rallemex.dorvefen.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaRegularPermissionBuilder;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.dorvefen.builder.model.builders.facts.cache.N_FactPageResolvedMembersCache;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.dorvefen.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.embedded.DorveFenEngineHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.info.OlapLixVerifier;
import rallemex.dorvefen.info.OlapMissingLixContent;
import rallemex.dorvefen.notification.OlapNotificationDefaultService;
import rallemex.dorvefen.notification.OlapNotificationNopService;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.notification.OlapNotificationServiceException;
import rallemex.dorvefen.notification.definition.OlapNotificationServiceDefinition;
import rallemex.dorvefen.notification.definition.OlapNotificationTransportServiceDefinition;
import rallemex.dorvefen.notification.transporter.OlapNotificationTransportService;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.util.OlapOOM;
import rallemex.dorvefen.pub.utils.ic3CSRFUtils;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.runtime.OlapRuntimeFactory;
import rallemex.dorvefen.server.authentication.DorveFenAbstractAuthenticationServletFilter;
import rallemex.dorvefen.server.authentication.azureadb2c.AzureADB2C;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.http.DorveFen404Servlet;
import rallemex.dorvefen.server.http.DorveFenHttpComponentConfiguration;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.request.processor.print.chrome.DorveFenChromeLauncher;
import rallemex.dorvefen.server.version.DorveFenServerVersion;
import rallemex.dorvefen.ux.common.table.UxTableOptions;

import jakarta.xml.bind.JAXBException;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static and the class is abstract, so it is used only through its static methods.
 */
public abstract class DorveFenServer {
    /**
     * Same logger as OlapLoggers.SERVER, which the rest of the class also uses directly. The fatal
     * startup error and the started line are written here.
     */
    public static final Logger LOGGER = OlapLoggers.SERVER;
    /**
     * Babylon
     */
    private static final OlapBabylonService babylon = new OlapBabylonService(Locale.getDefault());
    /**
     * Listener on dorveFen engine
     */
    @Nullable
    public static DorveFenServerListener listener = null;
    /**
     * Stopping flag
     */
    public static volatile boolean stopping = false;
    /**
     * The dorveFen engine
     */
    public static DorveFenEngine engine = null;
    /**
     * Fatal error handler
     */
    public static CdFatalErrorHandler fatalErrorHandler = new CdFatalErrorHandler() {
        // Both handle overloads first show a modal Swing dialog when a display exists, then
        // delegate to the base handler with the same exit code. Because the dialog is modal, the
        // base handling waits until the user dismisses it.
        @Override
        public void handle(Throwable error, int exitCode) {
            // isHeadless covers the usual server case. HeadlessException is still caught so that a
            // failed dialog never stops the base handling that follows.
            if (!GraphicsEnvironment.isHeadless()) {
                try {
                    showDialogBox(error);
                } catch (HeadlessException ex) {
                    // ignore
                }
            }
            // Whether this ends the process depends on fatalErrorExit, which start_main can switch
            // off from a system property, an environment variable or the configuration.
            super.handle(error, exitCode);
        }

        @Override
        public void handle(String error, int exitCode) {
            if (!GraphicsEnvironment.isHeadless()) {
                try {
                    showDialogBox(error);
                } catch (HeadlessException ex) {
                    // ignore
                }
            }
            super.handle(error, exitCode);
        }

        // Builds a vertical BoxLayout panel with four rows: the translated title, the error text,
        // a translated details label, and the log directory from DorveFenEngineHelper. The rows
        // are separated by 5-pixel gaps, with a 10-pixel gap at the end. The text rows are
        // read-only borderless fields, so the user can select and copy them.
        private void showDialogBox(String error) {
            final JLabel titleLabel = new JLabel(DorveFenServer.babylon.translate("dorveFenServerFatalError"));
            // Concatenating with an empty string turns a null message into the text "null" instead
            // of passing null to the field.
            final JTextField errorText = new JTextField("" + error);
            errorText.setEditable(false);
            errorText.setBorder(null);
            final JLabel detailsLabel = new JLabel(DorveFenServer.babylon.translate("dorveFenServerMoreDetails"));
            final JTextField logDirectoryText = new JTextField(DorveFenEngineHelper.getLogDirectoryValue());
            logDirectoryText.setEditable(false);
            logDirectoryText.setBorder(null);
            final JPanel errorPanel = new JPanel();
            errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.PAGE_AXIS));
            errorPanel.add(titleLabel);
            errorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            errorPanel.add(errorText);
            errorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            errorPanel.add(detailsLabel);
            errorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            errorPanel.add(logDirectoryText);
            errorPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            JOptionPane.showMessageDialog(null, errorPanel,
                    DorveFenServer.babylon.translate("dorveFenServerFatalErrorTitle"), JOptionPane.ERROR_MESSAGE);
        }

        // Only getMessage is shown, so an exception without a message displays "null", and the
        // stack trace never appears in the dialog.
        private void showDialogBox(Throwable error) {
            showDialogBox(error.getMessage());
        }
    };
    /**
     * Package-private, so code in this package can set it to false. start_main then skips option
     * parsing, and options such as -h can no longer exit the JVM.
     */
    static boolean processCommandLine = true;
    /**
     * Server watcher
     */
    private static DorveFenServerWatcher watcher;

    static {
        // Set log4j auto init to false
        CdLog4jUtils.init();
        // Runs once when the class loads, before main or start_main, so the property is set before
        // CdLog4jUtils.configure is reached.
        System.setProperty("log4j.defaultInitOverride", "true");
    }

    public static void main(String[] args) {
        // main only delegates. start_main is public, so other code can run the same startup.
        start_main(args);
    }

    public static void start_main(String[] args) {
        // Options -h, -p and -pb call System.exit inside processCommandLineOptions. They therefore
        // end the process before any logging, hook or engine setup.
        if (processCommandLine) {
            processCommandLineOptions(args);
        }
        try {
            // Logging is set to DEBUG before the configuration is read.
            // DorveFenServerHelper.configureLog4j runs later, once the directories exist.
            CdLog4jUtils.configure(Level.DEBUG);

            // Limit jetty logs to INFO level
            Logger.getLogger("org.eclipse.jetty").setLevel(org.apache.log4j.Level.INFO);
            // Setup shutdown hook
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());
            // Test system properties
            final String sysPropFatalErrorExit = System.getProperty("dorveFen.fatalError.exit");
            // Three independent sources can turn fatal exits off: this property, the environment
            // variable below, and the configuration. Any one set to false wins, because nothing
            // here turns it back on. For example, "FALSE" disables exits since the check ignores
            // case, while any other value such as "no" changes nothing.
            if ("false".equalsIgnoreCase(sysPropFatalErrorExit)) {
                fatalErrorHandler.fatalErrorExit(false);
            }
            // Test environment variables
            final String envFatalErrorExit = CdEnvironment.getEnv("DORVEFEN_FATAL_ERROR_EXIT");
            if ("false".equalsIgnoreCase(envFatalErrorExit)) {
                fatalErrorHandler.fatalErrorExit(false);
            }
            // Create runtime
            OlapRuntime runtime = OlapRuntimeFactory.create();
            // Read configuration
            DorveFenServerConfiguration configuration = DorveFenServerHelper.getServerConfiguration(listener, runtime);
            // Configure fatal error handler
            boolean fatalErrorExit = configuration.getProperties().isFatalErrorExit();
            // This runs right after the configuration is read. Failures in directory creation, LIX
            // verification and validation below therefore reach the handler with the final exit
            // behaviour.
            if (!fatalErrorExit) {
                fatalErrorHandler.fatalErrorExit(false);
            }
            // Checks the handler rather than the local flag, so the line is also logged when the
            // property or the variable made the switch.
            if (!fatalErrorHandler.isFatalErrorExit()) {
                OlapLoggers.SERVER.info("[startup] fatalErrorExit = false");
            }
            // Create install and user directories
            OlapLoggers.SERVER.info("[startup] create directories");
            // The directories must exist before the LIX lookup, which falls back to the data
            // directory, and before configureLog4j, which receives them.
            final OlapDirectories directories = OlapDirectories.create(runtime, configuration.isWithMultiTenant(),
                    configuration.getDirectories());
            runtime.setUpCubesDirectory(configuration.getDirectories());
            runtime.setUpRolesDirectory(configuration.getDirectories());
            runtime.setUpUsersDirectory(configuration.getDirectories());
            // Create the LIX content
            final OlapLixContent lixContent = setupLixContent(fatalErrorHandler, runtime, directories);
            // Missing LIX content sets the 404 servlet flag here. Further down, it also turns off
            // loading schemas on startup.
            if (lixContent.isMissing()) {
                DorveFen404Servlet.missing = true;
            }
            logLixContext(lixContent);
            // Setup logger error handler
            DorveFenServerLoggerErrorHandler.fatalErrorHandler = fatalErrorHandler;
            // Configure Log 4j
            DorveFenServerHelper.configureLog4j(listener, runtime, directories);
            OlapOOM.setupUncaughtException();
            OlapOOM.setupLog4J();
            // With multi tenantSupport
            boolean withMultiTenant = lixContent.isMultiTenantAvailable() && configuration.isWithMultiTenant();
            // Validate the configuration
            OlapLoggers.SERVER.info("[startup] validate the configuration");
            // Multi-tenant mode needs both the LIX content and the configuration to allow it. For
            // example, a configuration asking for multi-tenant with LIX content that lacks it
            // validates and starts the engine with false.
            configuration.validate(runtime, withMultiTenant);
            final DorveFenServerProperties properties = configuration.getProperties();
            // From here to the login redirect flag, values are copied into public static fields of
            // other classes. These fields are process-wide, so they are set before the engine is
            // created below.
            OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE = properties.isReportVizEnabled();
            OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE = properties.isReportV8Enabled();
            UxTableOptions.UX_DEFAULT_PAGE_SIZE = properties.getUxPaginationPageSize();
            UxTableOptions.UX_DEFAULT_PAGE_SIZES = properties.getUxPaginationPageSizes();
            // Each "Off" property flips its flag in one direction only. When the property is
            // false, the field keeps whatever value its class already holds.
            if (properties.isUnmapOff()) {
                CdSystemUtils.UNMAP_ACTIVATED = false;
            }
            if (properties.isSingleMeasureDimensionalityOff()) {
                OlapTupleDimensionalityHelper.SINGLE_MEASURE_DIMENSIONALITY_OFF = true;
            }
            if (properties.isNonMappedPermissionsOff()) {
                M_SchemaSubCubeFactory.NON_MAPPED_PERMISSIONS_ACTIVATED = false;
            }
            if (properties.isSchemaPermissionsCacheOff()) {
                OlapRoleFlatSchemaRegularPermissionBuilder.SCHEMA_PERMISSIONS_CACHE_ACTIVATED =
                        false;
            }
            // These engine-level values come from the OLAP engine component configuration, not the
            // server properties, and are assigned without any condition.
            final OlapEngineComponentConfiguration eConfiguration = configuration.getOlapEngineConfiguration();
            final OlapProperties eProperties = eConfiguration.getProperties();
            N_FactPageResolvedMembersCache.LRU_MAX_SIZE = eProperties.getFactsResolveMemberLruCacheSize();
            OlapComparableVectorEntity.SMALL_CONTENT_MAX_SIZE = eProperties.getPivotTableCellVectorFValueGviSize();
            OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME = eProperties.getDefaultHierarchyAllLevelName();
            OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME = eProperties.getDefaultHierarchyAllMemberName();
            // One-way like the flags above: a false property leaves LOGIN_REDIRECT_ACTIVATED
            // unchanged.
            if (properties.isLoginFormRedirect()) {
                DorveFenAbstractAuthenticationServletFilter.LOGIN_REDIRECT_ACTIVATED = true;
            }

            // Recap the configuration
            DorveFenServerHelper.recapConfiguration(runtime, configuration, directories);
            // Create notification service
            final DorveFenServerProperties serverProperties = configuration.getProperties();
            // Built before the engine because createAndSetup takes it as an argument.
            // onServerReady is called on it only after the engine has started. When notifications
            // are unavailable or not configured, a no-op service is returned instead.
            final OlapNotificationService notificationService = setupNotificationService(lixContent, configuration);
            // Setup language identifier
            CdLanguageIdentifierHelper.setup();
            // JAXB listeners
            OlapBuilderSchemaDefFactoryJaxbHelper.registerJaxbListeners();
            // The JAXB listeners and the operator and property registrations all happen before the
            // engine is created and any schema is loaded.
            OlapRoleDefinitionHelper.registerJaxbListeners();
            // Functions
            OlapScalarOperators.register();
            OlapIntrinsicMemberProperties.register();
            // Initialize the Chrome launcher unless an external print server is used
            final DorveFenPrintComponentConfiguration printComponentConfiguration = configuration.getPrintConfiguration();
            // The launcher is initialized when no print configuration exists, or when its exec
            // value differs from the one external print server name. The constant is on the left
            // of equals, so a null exec also initializes it.
            if (printComponentConfiguration == null //
                    || !"ic3-print-server".equals(printComponentConfiguration.getExec())) {
                DorveFenChromeLauncher.initialize();
            }
            AzureADB2C.initialize();
            // Create dorveFen engine
            if (listener != null) {
                // Two listener hooks surround engine creation. onBeforeCreateAndSetup receives the
                // directories, and onBeforeStart can cancel startup by returning false.
                listener.onBeforeCreateAndSetup(directories);
            }
            engine = DorveFenEngine.createAndSetup(fatalErrorHandler, lixContent, notificationService, runtime,
                    configuration, directories, withMultiTenant);
            if (listener != null) {
                // Returning here leaves the engine created but not started, with no tray, watcher
                // or ready notification. The shutdown hook still calls shutdown on exit, which
                // shuts this engine down.
                if (!listener.onBeforeStart(engine)) {
                    // Stop the server
                    return;
                }
            }
            // Create system tray
            if (engine.supportSystemTray()) {
                // The tray is skipped unless the engine supports it. setupSystemTray then also
                // checks the server's tray icon property.
                setupSystemTray(engine.isUxActive(), engine.getLocale(), //
                        serverProperties.isSystemTrayIcon(), configuration.getHttpConfiguration());
            }
            // Wake up dorveFen engine
            final boolean disableLoadOnStartupSchema = lixContent.isMissing() //
                    || serverProperties.isDisableLoadOnStartupSchema();
            // The second argument tells the engine whether to load schemas on startup. It is false
            // when the LIX content is missing or disableLoadOnStartupSchema is set.
            engine.start(listener, !disableLoadOnStartupSchema);
            // Logged at WARN so the started line still appears when INFO output is filtered out.
            LOGGER.warn(engine.getShortName() + " started");
            // Notify listener
            if (listener != null) {
                listener.onStarted(engine);
            }
            // Notify server is ready
            notificationService.onServerReady();
            // Watch License and Configuration file
            watcher = new DorveFenServerWatcher(OlapLixVerifier.file(), configuration.getXmlFile(),
                    new DorveFenServerWatcherListener() {
                        @Override
                        public void onLixChange(File file) {
                            // Sends LIX file changes to onLixChange, which verifies the file and
                            // forwards the result to the engine.
                            DorveFenServer.onLixChange(file);
                        }
                    });
            // Kept in a static field so that shutdown can stop it. It starts last, after the
            // engine is running.
            watcher.start();
        } catch (Exception ex) {
            // Every exception from the steps above ends up here, including the RuntimeExceptions
            // thrown by the notification setup. handle receives exit code -1.
            LOGGER.fatal("Unexpected dorveFen error", ex);
            fatalErrorHandler.handle(ex, -1);
        }
    }

    /**
     * Parses the arguments with the commons-cli GnuParser. -h prints usage and exits 0, while -p
     * and -pb print a converted form of their value and exit 0. -cat adds its value to
     * ic3CSRFUtils.WHITE_LIST and lets startup continue. A parse error prints the message and
     * usage, then exits with -1.
     */
    private static void processCommandLineOptions(String[] args) {
        final Options options = new Options();
        options.addOption("h", "help", false, "print this message");
        options.addOption("p", "password", true, "generate an obfuscated password");
        options.addOption("pb", "password.builder", true, "generate an obfuscated password (builder)");
        // No description is given, so the help output lists this option without any text.
        options.addOption("cat", "csrf.acceptToken", true, null);
        try {
            final CommandLineParser cmdLineParser = new GnuParser();
            final CommandLine cmdLine = cmdLineParser.parse(options, args);
            // The options are checked in this order, so "-h -p x" prints help and exits before the
            // -p check is reached.
            if (cmdLine.hasOption("h")) {
                final HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("dorveFen", options);
                System.exit(0);
            }
            if (cmdLine.hasOption("p")) {
                // The value is read by the long name after testing the short one; commons-cli
                // resolves both names to the same option.
                final String password = cmdLine.getOptionValue("password");
                System.out.println(CdPasswordUtils.obfuscate(password));
                System.exit(0);
            }
            if (cmdLine.hasOption("pb")) {
                final String passwordBuilder = cmdLine.getOptionValue("password.builder");
                // Wraps the value in a CdPassword with a null second argument and prints what
                // CdPasswordXmlAdapter marshals from it.
                System.out.println(new CdPasswordXmlAdapter().marshal(new CdPassword(passwordBuilder, null)));
                System.exit(0);
            }
            if (cmdLine.hasOption("cat")) {
                String csrfAcceptToken = cmdLine.getOptionValue("csrf.acceptToken");
                // getOptionValue returns only the first value, so repeating -cat adds a single
                // entry. The entry stays in the static list for the life of the process.
                ic3CSRFUtils.WHITE_LIST.add(csrfAcceptToken);
            }
        } catch (final ParseException ex) {
            System.out.println("command line error : " + ex.getMessage());
            final HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("dorveFen", options);
            // A usage error ends the process before logging or the shutdown hook are set up.
            System.exit(-1);
        }
    }

    /**
     * Both the shutdown hook and direct callers run this. The stopping flag makes only the first
     * call stop the watcher and engine.
     */
    public static void shutdown() {
        if (stopping) {
            // Already stopped
            return;
        }
        LOGGER.info("dorveFen is shutting down ------------------------------------------------ ");
        // Set before any component stops, so a nested or later call returns at once.
        stopping = true;
        // Stop the watcher
        if (watcher != null) {
            watcher.shutdown();
            watcher = null;
        }
        // Shutdown the engine
        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
        // The bye line is logged before CdLog4jUtils.shutdown. ShutdownHook reads
        // CdLog4jUtils.shutdown to skip its own line once logging is down.
        LOGGER.info("dorveFen bye ------------------------------------------------------------- ");
        // Shutdown logger
        CdLog4jUtils.shutdown();
    }

    /**
     * Builds a menu item that opens the console. The init segment, when not null, is appended to
     * the console path.
     */
    private static MenuItem createLaunch(boolean uxActive, Locale locale, //
            String tag, @Nullable String init, String protocol, int port) {
        return createLaunchUx(locale, tag, init, protocol, port);
    }

    private static MenuItem createLaunchUx(Locale locale, String tag, String init, String protocol, int port) {
        MenuItem mi = new MenuItem(DorveFenServer.babylon.translate(tag));
        mi.addActionListener((ActionEvent e) -> {
            // Launch browser
            try {
                final String url = protocol + "://localhost:" + port //
                        + "/dorveFen/console" + (init == null ? "" : "/" + init);
                // An IOException from opening the browser is only logged as a warning, and the
                // menu item stays usable.
                addTryIconMenuItem(url);
            } catch (IOException ex) {
                LOGGER.warn("Could not launch dorveFen WEB Interface", ex);
            }
        });
        return mi;
    }

    private static MenuItem createLaunchReporting(Locale locale, String tag, String protocol, int port) {
        MenuItem mi = new MenuItem(DorveFenServer.babylon.translate(tag));
        mi.addActionListener((ActionEvent e) -> {
            // Launch browser
            try {
                // This item uses a fixed path with no init segment. It is added only when
                // VIZ_REPORTING_ACTIVE, set in start_main, is true.
                addTryIconMenuItem(protocol + "://localhost:" + port //
                        + "/icCube/doc/ic3report");
            } catch (IOException ex) {
                LOGGER.warn("Could not launch dorveFen WEB Reporting", ex);
            }
        });
        return mi;
    }

    private static MenuItem createLaunchDashboards(Locale locale, String tag, String protocol, int port) {
        MenuItem mi = new MenuItem(DorveFenServer.babylon.translate(tag));
        mi.addActionListener((ActionEvent e) -> {
            // Launch browser
            try {
                // Fixed dashboards path. The item is added only when MF_REPORTING_ACTIVE is true.
                addTryIconMenuItem(protocol + "://localhost:" + port //
                        + "/dorveFen/report/console");
            } catch (IOException ex) {
                LOGGER.warn("Could not launch dorveFen WEB Dashboards", ex);
            }
        });
        return mi;
    }

    /**
     * When java.awt.Desktop is not supported, the URL is passed to the xdg-open command through
     * Runtime.exec. Otherwise Desktop.browse opens it in the default browser.
     */
    private static void addTryIconMenuItem(String url) throws IOException {
        if (!Desktop.isDesktopSupported()) {
            Runtime.getRuntime().exec("xdg-open " + url);
        } else {
            Desktop.getDesktop().browse(URI.create(url));
        }
    }

    private static void setupSystemTray(boolean uxActive, Locale locale, boolean withSystemTrayIcon,
            @Nullable DorveFenHttpComponentConfiguration configuration) {
        // The tray property turns everything off. The dorveFen.hideSystemTray system property, set
        // to any value, also suppresses the tray.
        if (!withSystemTrayIcon) {
            return;
        }
        if (System.getProperty("dorveFen.hideSystemTray") == null) {
            // Get the system tray
            SystemTray tray = SystemTray.getSystemTray();
            // Create a popupmenu for the system tray
            final PopupMenu popupMenu = new PopupMenu();
            // Without an HTTP configuration the popup stays empty, with neither launch items nor a
            // shutdown item, but the icon is still added.
            if (configuration != null) {
                // HTTp
                int httpPortNumber = configuration.getPortNumber();
                // A port of -1 means it is not configured, and the SSL port is the fallback. For
                // example, HTTP -1 and SSL 8443 give launch items on 8443. If both are -1, no
                // launch items are added, but the shutdown item still is.
                if (httpPortNumber == -1) {
                    httpPortNumber = configuration.getSslPortNumber();
                }
                if (httpPortNumber != -1) {
                    // Launch console
                    popupMenu.add(createLaunch(uxActive, locale, "dorveFenServerLaunchBrowserHttp", null, "http", httpPortNumber));
                    // The builder, admin and MDX items appear only with an active UX. The console
                    // item is always present once a port is known.
                    if (uxActive) {
                        // Launch builder
                        popupMenu.add(createLaunch(uxActive, locale, "dorveFenServerLaunchBrowserBuilderHttp", "builder", "http", httpPortNumber));
                        // Launch admin
                        popupMenu.add(createLaunch(uxActive, locale, "dorveFenServerLaunchBrowserAdminHttp", "admin", "http", httpPortNumber));
                        // Launch MDX
                        popupMenu.add(createLaunch(uxActive, locale, "dorveFenServerLaunchBrowserMDXHttp", "mdx", "http", httpPortNumber));
                    }
                    if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE) {
                        // Launch Reporting
                        popupMenu.add(createLaunchReporting(locale, "dorveFenServerLaunchReportingHttp", "http", httpPortNumber));
                    }
                    if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
                        // Launch Dashboard
                        popupMenu.add(createLaunchDashboards(locale, "dorveFenServerLaunchDashboardsHttp", "http", httpPortNumber));
                    }
                }
                // Shutdown menu item
                final MenuItem stop = new MenuItem(DorveFenServer.babylon.translate("shutdown"));
                // The shutdown item asks for confirmation and then calls System.exit(0). The JVM
                // then runs ShutdownHook, which calls DorveFenServer.shutdown.
                stop.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int choice = JOptionPane.showConfirmDialog(null,
                                DorveFenServer.babylon.translate("dorveFenServerShutdownConfirmation"),
                                DorveFenServer.babylon.translate("dorveFenServerShutdownTitle"),
                                JOptionPane.YES_NO_OPTION);
                        if (choice == JOptionPane.YES_OPTION) {
                            DorveFenServer.LOGGER.info("dorveFen requested to shutdown!");
                            System.exit(0);
                        }
                    }

                });
                popupMenu.addSeparator();
                popupMenu.add(stop);
            }
            // Add the icon to the system tray
            try {
                // Linux gets its own image. On other systems the reported tray width chooses the
                // image: exactly 16.0 selects the 16-pixel file, and any other width, such as 24,
                // selects the 32-pixel one. setImageAutoSize later scales the chosen image to fit.
                final String os = System.getProperty("os.name").toLowerCase();
                final boolean isLinux = os.contains("linux");
                final String filename;
                final Dimension trayIconSize = tray.getTrayIconSize();
                LOGGER.info("Tray Icon size (H-W):" + trayIconSize.getHeight() + "x" + trayIconSize.getWidth());
                if (!isLinux) {
                    if (trayIconSize.getWidth() == 16.0) {
                        filename = "dorveFenTrayIcon16.png";
                    } else {
                        filename = "dorveFenTrayIcon32.png";
                    }
                } else {
                    filename = "dorveFenTrayIcon-linux.png";
                }
                // The image is loaded as a resource relative to DorveFenServer.
                final URL imageURL = CdResourceUtils.getResourceAsURL(DorveFenServer.class, filename);
                final Image image = Toolkit.getDefaultToolkit().getImage(imageURL);
                final CdVersion version = DorveFenServerVersion.get();
                // The tooltip shows "dorveFen" followed by the server version string.
                final TrayIcon trayIcon = new TrayIcon(image, "dorveFen " + version.asString(), popupMenu);
                trayIcon.setImageAutoSize(true);
                // tray.add throws AWTException when no tray is available. That exception is only
                // logged as a warning, and startup continues.
                tray.add(trayIcon);
            } catch (AWTException ex) {
                LOGGER.warn("No system tray available!", ex);
            }
        }
    }

    /**
     * Sources are tried in order: the dorveFen.license.file property, the DORVEFEN_LICENSE
     * variable, OlapLixContent.NAME in the install bin directory, then the same name in the data
     * directory. The first hit wins. The first two are used whenever they are set, even if the
     * file does not exist; the last two are used only when the file exists.
     */
    private static OlapLixContent setupLixContent(CdFatalErrorHandler fatalErrorHandler,
            OlapRuntime runtime, OlapDirectories directories) {
        File lix = getLixFileFromSysProp();
        if (lix != null) {
            return setupLixContent(fatalErrorHandler, lix);
        }
        lix = getLixFileFromEnv();
        if (lix != null) {
            return setupLixContent(fatalErrorHandler, lix);
        }
        lix = getLixFileFromInstallDirectory(runtime);
        if (lix.exists()) {
            return setupLixContent(fatalErrorHandler, lix);
        }
        lix = getLixFileFromDataDirectory(directories);
        if (lix.exists()) {
            // The data-directory file is verified with new CdFatalErrorHandler(false) rather than
            // the server's handler. renewal is set only when the result is not missing content.
            CdFatalErrorHandler nonFatalErrorHandler = new CdFatalErrorHandler(false);
            OlapLixContent lixContent = setupLixContent(nonFatalErrorHandler, lix);
            if (!lixContent.isMissing()) {
                lixContent.renewal.set(true);
            }
            return lixContent;
        }
        // When no source yields a file, the shared missing-content instance is returned, so the
        // caller never gets null.
        OlapLoggers.SERVER.info("[startup] dorveFen.lic file [missing]");
        return OlapMissingLixContent.instance();
    }

    private static OlapLixContent setupLixContent(CdFatalErrorHandler fatalErrorHandler, File lix) {
        OlapLoggers.SERVER.info("[startup] dorveFen.lic file [" + lix.getAbsolutePath() + "]");
        // A null result is replaced by the missing-content instance, so start_main can rely on
        // isMissing and never checks for null.
        OlapLixContent lixContent = OlapLixVerifier.verify(fatalErrorHandler, lix, true);
        if (lixContent == null) {
            OlapLoggers.SERVER.info("[startup] dorveFen.lic file [missing] on fatal-error not exiting");
            return OlapMissingLixContent.instance();
        }
        return lixContent;
    }

    @Nullable
    private static File getLixFileFromSysProp() {
        final String fileName = System.getProperty("dorveFen.license.file");
        OlapLoggers.SERVER
                .info("[startup] looking dorveFen.lic from SYSTEM PROPERTY [dorveFen.license.file] [" + fileName + "]");
        // An empty or unset value returns null, so the caller moves on to the next source.
        if (CdStringUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(fileName);
    }

    @Nullable
    private static File getLixFileFromEnv() {
        final String fileName = CdEnvironment.getEnv("DORVEFEN_LICENSE");
        OlapLoggers.SERVER
                .info("[startup] looking dorveFen.lic from ENVIRONMENT variable [DORVEFEN_LICENSE] [" + fileName + "]");
        if (CdStringUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(fileName);
    }

    private static File getLixFileFromInstallDirectory(OlapRuntime runtime) {
        // Existence is checked by the caller, not here.
        File lix = new File(runtime.getInstallBinDirectory(), OlapLixContent.NAME);
        OlapLoggers.SERVER
                .info("[startup] looking dorveFen.lic from install/bin directory [" + lix.getAbsolutePath() + "]");
        return lix;
    }

    private static File getLixFileFromDataDirectory(OlapDirectories directories) {
        File lix = new File(directories.getDataDirectory__(), OlapLixContent.NAME);
        // The data directory comes from OlapDirectories.getDataDirectory__.
        OlapLoggers.SERVER.info("[startup] looking dorveFen.lic from ~/dorveFen-data directory [" + lix.getAbsolutePath() + "]");
        return lix;
    }

    /**
     * No fatal handler is passed here, unlike at startup. The result may be null, and
     * logLixContext prints nothing for null.
     */
    @Nullable
    private static OlapLixContent setupLixContentOnChange(File lix) {
        OlapLixContent lixContent = OlapLixVerifier.verifyOnChange(lix, true);
        logLixContext(lixContent);
        return lixContent;
    }

    /**
     * Prints each entry with its key right-aligned to the width of the longest key. For example,
     * keys "ab" and "abcdef" give maxLen 6 and the format "  %6s : %s%n", so "ab" gets four
     * leading spaces. An empty map prints only the header and blank lines, because neither loop
     * runs.
     */
    private static void logLixContext(@Nullable OlapLixContent lixContent) {
        if (lixContent != null) {
            // Lines are written through CdInfoLogPrintStream to the server logger, in English
            // whatever the default locale.
            final PrintStream out = new CdInfoLogPrintStream(OlapLoggers.SERVER);
            final Map<String, String> values = OlapLixVerifier.createInfos(OlapBabylonService.ENGLISH, lixContent);
            out.println();
            out.println("-- license -----");
            out.println();
            int maxLen = 0;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                maxLen = Math.max(maxLen, entry.getKey().length());
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                out.printf("  %" + maxLen + "s : %s%n", entry.getKey(), entry.getValue());
            }
            out.println();
        }
    }

    /**
     * Called from the watcher listener. A RuntimeException from verification is logged and not
     * rethrown into the watcher. A null result leaves the engine untouched.
     */
    private static void onLixChange(File lix) {
        OlapLixContent lixContent = null;
        try {
            lixContent = setupLixContentOnChange(lix);
        } catch (RuntimeException ex) {
            OlapLoggers.SERVER.error("[watcher] unexpected error", ex);
        }
        if (lixContent == null) {
            return;
        }
        // Notify engine
        if (DorveFenServer.engine != null) {
            // engine is read from the static field, which shutdown sets to null.
            engine.onLixChange(lix, lixContent);
        }
    }

    /**
     * The parameter is typed Object and cast, so any argument other than an OlapLixContent fails
     * here with ClassCastException. A no-op service is returned when notifications are
     * unavailable, when there is no configuration file, or when the sibling notification file is
     * missing or is a directory.
     */
    private static OlapNotificationService setupNotificationService(Object lix, DorveFenServerConfiguration configuration) {
        OlapLoggers.SERVER.info("[notification] configuration started");
        final OlapLixContent lixContent = (OlapLixContent) lix;
        if (!lixContent.isNotificationAvailable()) {
            OlapLoggers.SERVER.info("[notification] notification service not configured.");
            return new OlapNotificationNopService();
        }
        // Get configuration
        final File dorveFenXml = configuration.getXmlFile();
        if (dorveFenXml == null) {
            OlapLoggers.SERVER.info("[notification] notification service not configured (no dorveFen-notification.xml file).");
            return new OlapNotificationNopService();
        }
        String dorveFenNotificationXmlName = "dorveFen-notification.xml";
        final String dorveFenXmlName = dorveFenXml.getName();
        // The notification file name is derived from the configuration file name. For example,
        // dorveFen.xml gives dorveFen-notification.xml in the same directory. A name not ending in
        // .xml falls back to dorveFen-notification.xml.
        if (dorveFenXmlName.endsWith(".xml")) {
            dorveFenNotificationXmlName = dorveFenXmlName.substring(0, dorveFenXmlName.length() - 4) + "-notification.xml";
        }
        File dorveFenNotificationXml = new File(dorveFenXml.getParentFile(), dorveFenNotificationXmlName);
        OlapLoggers.SERVER
                .info("[notification] notification service configuration file [" + dorveFenNotificationXml.getAbsolutePath() + "]");
        // The non-short-circuit | evaluates both checks but gives the same result as ||.
        if (dorveFenNotificationXml.isDirectory() | !dorveFenNotificationXml.exists()) {
            OlapLoggers.SERVER.info("[notification] notification service not configured (dorveFen-notification.xml does not exist).");
            return new OlapNotificationNopService();
        }
        // Parse and transport setup failures surface as RuntimeException, which start_main catches
        // and passes to the fatal handler.
        final OlapNotificationServiceDefinition definition = setupNotificationServiceDefinition(dorveFenNotificationXml);
        final List<OlapNotificationTransportService> services = setupTransporterServices(definition);
        String serverId = configuration.getId();
        // The configuration's id is given to the default service together with the transports. A
        // failure in configure is wrapped in a RuntimeException.
        final OlapNotificationService service = new OlapNotificationDefaultService(serverId, services);
        try {
            service.configure(definition);
            OlapLoggers.SERVER.info("[notification] configuration done");
            return service;
        } catch (OlapNotificationServiceException ex) {
            throw new RuntimeException("dorveFen notification configuration error", ex);
        }
    }

    private static OlapNotificationServiceDefinition setupNotificationServiceDefinition(File xml) {
        try {
            return OlapNotificationServiceDefinition.parseFromXml(xml);
        } catch (UnsupportedEncodingException | FileNotFoundException | JAXBException ex) {
            // All three checked parse exceptions are wrapped in a single RuntimeException with the
            // same message.
            throw new RuntimeException("dorveFen notification definition error", ex);
        }
    }

    /**
     * Each definition is validated and checked against the ids already accepted. Its class is then
     * loaded by name, checked to implement OlapNotificationTransportService, instantiated and
     * configured. An id is recorded only after its service succeeds. The first error aborts the
     * whole list, so ids a, b, a fail on the third entry and no services are returned.
     */
    private static List<OlapNotificationTransportService> setupTransporterServices(OlapNotificationServiceDefinition definition) {
        OlapLoggers.SERVER.info("[notification] transport services configuration started");
        final Set<String> serviceUUIDs = new HashSet<>();
        final List<OlapNotificationTransportService> services = new ArrayList<>();
        final List<OlapNotificationTransportServiceDefinition> configurations = definition.getServices();
        // A null or empty list returns an empty list, and the caller still builds the default
        // service with it.
        if ((configurations == null) || configurations.isEmpty()) {
            OlapLoggers.SERVER.info("[notification] no transport service configuration available");
            return services;
        }
        OlapLoggers.SERVER.info("[notification] configuration of " + configurations.size() + " transport service(s)");
        try {
            int idx = 1;
            for (OlapNotificationTransportServiceDefinition configuration : configurations) {
                OlapLoggers.SERVER.info("[notification] transport service [" + idx + "] configuration");
                configuration.validate();
                if (serviceUUIDs.contains(configuration.getId())) {
                    throw new RuntimeException("dorveFen transport service error : duplicate id [" + configuration.getId() + "]");
                }
                String serviceClass = configuration.getServiceClass();
                OlapLoggers.SERVER
                        .info("[notification] transport service [" + configuration.getId() + "] service-class [" + serviceClass + "]");
                // The raw Class type lets the isAssignableFrom check below decide before the
                // unchecked cast.
                final Class klass = Class.forName(serviceClass);
                if (!OlapNotificationTransportService.class.isAssignableFrom(klass)) {
                    throw new RuntimeException("dorveFen transport service error : type mismatch (expected:"
                            + OlapNotificationTransportService.class.getName() + ") (actual:" + klass.getName() + ")");
                }
                // Needs an accessible no-argument constructor. InstantiationException or
                // IllegalAccessException is wrapped as a transport service error.
                final OlapNotificationTransportService service = (OlapNotificationTransportService) klass.newInstance();
                OlapLoggers.SERVER.info("[notification] transport service [" + configuration.getId() + "] configure started");
                service.configure(configuration);
                OlapLoggers.SERVER.info("[notification] transport service [" + configuration.getId() + "] configuration done");
                services.add(service);
                serviceUUIDs.add(configuration.getId());
                // idx only numbers the log lines, starting from 1.
                ++idx;
            }
            return services;
        } catch (OlapConfigurationException | OlapNotificationServiceException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException("dorveFen transport service error", ex);
        }
    }

    /**
     * Registered in start_main. The JVM runs it on normal termination and on System.exit,
     * including the tray's shutdown item.
     */
    public static final class ShutdownHook extends Thread {
        public ShutdownHook() {
            super("ShutdownHook");
        }

        @Override
        public void run() {
            // Skips the log line once log4j has been shut down. DorveFenServer.shutdown itself
            // returns at once when stopping is already true.
            if (!CdLog4jUtils.shutdown) {
                LOGGER.info("dorveFen shutdown hook");
            }
            DorveFenServer.shutdown();
        }
    }
}
