package rallemex.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class CdExceptionUtils {

    /**
     * As printed by printStackTrace.
     */
    public static String getStackTraceAsString(final Throwable ex) {
        final StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            ex.printStackTrace(pw);
        }
        return sw.toString();
    }

    /**
     * The messages of the exception and of its causes (one a line) followed by the stack trace.
     */
    public static String getStackTraceAsStringX(final Throwable ex) {
        final StringBuilder sb = new StringBuilder();
        // The walk stops when a cause is the throwable itself. Each line looks like "IOException :
        // disk full"; a null message prints "null".
        for (Throwable t = ex; t != null; t = t.getCause() != t ? t.getCause() : null) {
            sb.append(t.getClass().getSimpleName()).append(" : ").append(t.getMessage()).append('\n');
        }
        // The full trace follows after a blank line.
        return sb.append('\n').append(getStackTraceAsString(ex)).toString();
    }
}
