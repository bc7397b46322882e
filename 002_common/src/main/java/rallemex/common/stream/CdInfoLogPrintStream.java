package rallemex.common.stream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * A print stream writing each line into a logger (level INFO).
 */
public class CdInfoLogPrintStream extends PrintStream {

    public CdInfoLogPrintStream(final Logger logger) {
        // Autoflush is on, so println ends with a flush. That flush finds an empty buffer, so it
        // logs nothing more.
        super(new LineOutputStream(logger), true, StandardCharsets.UTF_8);
    }

    private static class LineOutputStream extends OutputStream {
        private final Logger logger;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineOutputStream(final Logger logger) {
            this.logger = logger;
        }

        @Override
        public synchronized void write(final int b) {
            // Bytes are buffered until '\n' and decoded as UTF-8 per line. A multi-byte character
            // is never cut, since 0x0A cannot occur inside one. An empty line still logs an empty
            // message.
            if (b == '\n') {
                flushLine();
            } else if (b != '\r') {
                line.write(b);
            }
        }

        @Override
        public synchronized void flush() {
            // A flush in the middle of a line logs the part written so far, so that line becomes
            // two log entries.
            if (line.size() > 0) {
                flushLine();
            }
        }

        private void flushLine() {
            logger.info(line.toString(StandardCharsets.UTF_8));
            line.reset();
        }
    }
}
