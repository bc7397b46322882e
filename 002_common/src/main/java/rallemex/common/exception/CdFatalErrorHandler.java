package rallemex.common.exception;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles an error the application cannot recover from: logs it and, unless switched off, exits
 * the VM with the given code.
 */
public class CdFatalErrorHandler {
    private static final Logger LOGGER = LogManager.getLogger(CdFatalErrorHandler.class);

    /**
     * Volatile so a switch made by one thread is seen by a thread handling an error.
     */
    private volatile boolean fatalErrorExit;

    public CdFatalErrorHandler() {
        this(true);
    }

    public CdFatalErrorHandler(final boolean fatalErrorExit) {
        this.fatalErrorExit = fatalErrorExit;
    }

    public boolean isFatalErrorExit() {
        return fatalErrorExit;
    }

    /**
     * False makes handle only log; the caller then carries on.
     */
    public void fatalErrorExit(final boolean fatalErrorExit) {
        this.fatalErrorExit = fatalErrorExit;
    }

    public void handle(final Throwable error, final int exitCode) {
        LOGGER.fatal("Fatal error (exit code:" + exitCode + ")", error);
        if (fatalErrorExit) {
            // System.exit does not return normally; code after handle runs only when exit is
            // switched off.
            System.exit(exitCode);
        }
    }

    public void handle(final String error, final int exitCode) {
        LOGGER.fatal("Fatal error (exit code:" + exitCode + ") " + error);
        if (fatalErrorExit) {
            System.exit(exitCode);
        }
    }
}
