package rallemex.common.io;

import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * A string writer keeping at most maxSize characters: what is written beyond is dropped and
 * isMaxSizeExceeded() tells it.
 */
public class CdStringWriter extends StringWriter {

    private final int maxSize;
    private boolean maxSizeExceeded;

    public CdStringWriter(final int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void write(final int c) {
        if (room() > 0) {
            super.write(c);
        } else {
            maxSizeExceeded = true;
        }
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) {
        // Keeps the head that fits and drops the tail, e.g. maxSize 10 with 8 held: writing 5
        // chars keeps 2 and sets the flag.
        final int kept = Math.min(len, room());
        if (kept < len) {
            maxSizeExceeded = true;
        }
        if (kept > 0) {
            super.write(cbuf, off, kept);
        }
    }

    @Override
    public void write(final String str, final int off, final int len) {
        final int kept = Math.min(len, room());
        if (kept < len) {
            maxSizeExceeded = true;
        }
        if (kept > 0) {
            super.write(str, off, kept);
        }
    }

    @Override
    public void write(final String str) {
        // Routed through the bounded write, since StringWriter.write(String) appends directly to
        // the buffer.
        write(str, 0, str.length());
    }

    private int room() {
        // Zero or less once full; with a maxSize of zero or less every write is dropped.
        return maxSize - getBuffer().length();
    }

    public boolean isMaxSizeExceeded() {
        return maxSizeExceeded;
    }

    public byte[] getBytes(final Charset charset) {
        // Only the kept characters are encoded.
        return toString().getBytes(charset);
    }
}
