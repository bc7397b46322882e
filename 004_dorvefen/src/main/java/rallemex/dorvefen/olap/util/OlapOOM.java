/*
 * Keeps a process-wide flag that is set once an OutOfMemoryError is seen, either uncaught in a
 * thread or attached to a Log4j event, and cleared by reset. The two setup methods install these
 * detectors independently of each other.
 */
package rallemex.dorvefen.olap.util;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

public class OlapOOM {
    /**
     * volatile, so a write from the handler or appender thread is seen by readers on other
     * threads.
     */
    public static volatile boolean oom = false;

    public static void reset() {
        if (oom) {
            OlapLoggers.SERVER.warn("[OOM] reset");
            oom = false;
        }
    }

    public static void setupUncaughtException() {
        // Replaces any earlier default handler; every throwable except ThreadDeath is printed to
        // standard error.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (e instanceof OutOfMemoryError) {
                oom = true;
            }
            if (!(e instanceof ThreadDeath)) {
                System.err.print("uncaught exception in thread [" + t.getName() + "] ");
                e.printStackTrace(System.err);
            }
        });
    }

    public static void setupLog4J() {
        LoggerContext context = (LoggerContext) (Object) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        // Writes nothing and only inspects each event's throwable. It is started before being
        // added, and updateLoggers makes existing loggers pick up the new root appender.
        AbstractAppender appender = new AbstractAppender("OOM", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                Throwable err = event.getThrown();
                if (err instanceof OutOfMemoryError) {
                    oom = true;
                }
            }
        };
        appender.start();
        config.addAppender(appender);
        LoggerConfig root = config.getRootLogger();
        root.addAppender(appender, null, null);
        context.updateLoggers();
    }
}
