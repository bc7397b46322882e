package rallemex.dorvefen.server;

import rallemex.common.exception.CdFatalErrorHandler;

import org.apache.logging.log4j.core.ErrorHandler;
import org.apache.logging.log4j.core.LogEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Error handler of the log appenders of the server: a server that cannot write its logs (e.g. disk
 * full, no permission) is stopped through the fatal error handler.
 */
public class DorveFenServerLoggerErrorHandler implements ErrorHandler {

    /**
     * Static and shared by every appender. While it is null, errors are only printed to stderr.
     */
    @Nullable
    public static CdFatalErrorHandler fatalErrorHandler;

    private final String appenderName;

    public DorveFenServerLoggerErrorHandler(String appenderName) {
        this.appenderName = appenderName;
    }

    @Override
    public void error(String msg) {
        onError(msg, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        onError(msg, t);
    }

    @Override
    public void error(String msg, LogEvent event, Throwable t) {
        onError(msg, t);
    }

    private void onError(String msg, @Nullable Throwable t) {
        final String error = "log appender [" + appenderName + "] error : " + msg;
        // Printed to stderr, because the appender that failed may not be able to record its own
        // error.
        System.err.println(error);
        if (t != null) {
            t.printStackTrace(System.err);
        }
        // Read once into a local, so a reset to null between the check and the call cannot throw.
        final CdFatalErrorHandler handler = fatalErrorHandler;
        if (handler != null) {
            // Without a throwable, the handler gets a RuntimeException that carries the message.
            handler.handle(t != null ? t : new RuntimeException(error), -1);
        }
    }
}
