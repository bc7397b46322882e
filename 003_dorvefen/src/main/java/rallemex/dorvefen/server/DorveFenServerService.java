/*
 * Runs the dorveFen server as a long-lived service process: it applies command-line options,
 * starts the server in-process, keeps the calling thread alive until stop is called, then shuts
 * the server down. The running flag is the only state shared between main and stop, which may be
 * called from another thread. Progress messages go to standard output, standard error and the
 * general log together.
 */
package rallemex.dorvefen.server;

import rallemex.common.runtime.CdEnvironment;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class DorveFenServerService {
    /**
     * Volatile, so a false written by stop on another thread is seen by the polling loop in main.
     */
    static volatile boolean running = true;

    public static void main(String[] args) {
        // Help or a command-line error ends main before the server is touched.
        if (!processCommandLineOptions(args)) {
            return;
        }
        try {
            out("dorveFen service starting the server");
            // The options were already applied here, so the server is told not to process a
            // command line and is given an empty argument list.
            DorveFenServer.processCommandLine = false;
            DorveFenServer.main(new String[0]);
            out("dorveFen service main loop : enter...");
            // Polls every 10 ms; interrupts are swallowed, so only stop ends the loop.
            while (running) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
            out("dorveFen service main loop : done");
            // Shutdown runs only after a normal exit from the loop; if startup throws, the catch
            // below logs the error and main returns without it.
            DorveFenServer.shutdown();
        } catch (Throwable ex) {
            //noinspection UseOfSystemOutOrSystemErr
            ex.printStackTrace(System.out);
            //noinspection UseOfSystemOutOrSystemErr
            ex.printStackTrace(System.err);
            // Any Throwable, errors included, is printed to both streams and logged, then main
            // reports that it is done.
            OlapLoggers.GENERAL.error("dorveFen service error", ex);
        }
        out("dorveFen service main : done");
    }

    /**
     * Only clears the flag; the shutdown itself happens on the thread running main, within one
     * poll interval.
     */
    public static void stop() {
        out("dorveFen service requested to stop");
        running = false;
    }

    private static boolean processCommandLineOptions(String[] args) {
        Options options = new Options();
        // help
        options.addOption("h", "help", false, "print this message");

        // the xml file
        OptionBuilder.withLongOpt("xml");
        OptionBuilder.withDescription("the absolute location of the dorveFen.xml file");
        OptionBuilder.withArgName("xml");
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create("x"));

        // system properties as -Dproperty=value
        OptionBuilder.withArgName("property=value");
        // -D takes a key and a value split on the default separator =, so -Dfoo=bar sets system
        // property foo to bar, and repeats add further properties.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("use value for given system property");
        options.addOption(OptionBuilder.create("D"));

        CommandLineParser cmdLineParser = new GnuParser();
        try {
            CommandLine cmdLine = cmdLineParser.parse(options, args);
            // Asking for help prints usage and returns false, so no server starts.
            if (cmdLine.hasOption("h")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("dorveFen", options);
                return false;
            }

            // The long name xml and the short name x refer to the same option.
            if (cmdLine.hasOption("xml")) {
                String xmlPath = cmdLine.getOptionValue("xml");
                // The --xml path is passed on through the DORVEFEN_CONFIGURATION environment entry.
                CdEnvironment.putEnv("DORVEFEN_CONFIGURATION", xmlPath);
            }

            if (cmdLine.hasOption("D")) {
                Properties properties = cmdLine.getOptionProperties("D");
                // Properties are set on the JVM before the server starts, so the server sees them
                // at startup.
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    System.setProperty(key, value);
                }
            }
        } catch (ParseException ex) {
            out("command line error : " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Each message is flushed on both streams so it appears at once, and is also logged at info
     * level.
     */
    private static void out(String message) {
        //noinspection UseOfSystemOutOrSystemErr
        System.out.println(message);
        System.out.flush();
        //noinspection UseOfSystemOutOrSystemErr
        System.err.println(message);
        System.err.flush();
        OlapLoggers.GENERAL.info(message);
    }
}
