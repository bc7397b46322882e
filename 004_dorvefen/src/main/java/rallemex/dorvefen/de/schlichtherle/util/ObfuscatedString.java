package rallemex.dorvefen.de.schlichtherle.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A string kept hidden as an array of numbers. There is no decoder here: toString gives a stable
 * text derived from the numbers (a hex digest of them), never the hidden string.
 */
public final class ObfuscatedString {

    private final long[] obfuscated;

    public ObfuscatedString(final long[] obfuscated) {
        // Copied so a later change to the caller's array cannot change the text.
        this.obfuscated = obfuscated.clone();
    }

    /**
     * "obf-" followed by the first 16 hex digits of the SHA-256 digest of the numbers.
     */
    @Override
    public String toString() {
        // Each number as 8 big-endian bytes, the ByteBuffer default, so equal arrays always give
        // equal text.
        final ByteBuffer buffer = ByteBuffer.allocate(obfuscated.length * Long.BYTES);
        for (long value : obfuscated) {
            buffer.putLong(value);
        }
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(buffer.array());
            final StringBuilder sb = new StringBuilder("obf-");
            // 8 digest bytes, two hex digits each: 16 digits after "obf-", 20 characters in all.
            for (int ii = 0; ii < 8; ii++) {
                sb.append(String.format("%02x", digest[ii] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("missing SHA-256", ex);
        }
    }
}
