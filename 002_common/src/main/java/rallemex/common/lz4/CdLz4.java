package rallemex.common.lz4;

/**
 * Decompression of the LZ4 block format (the clients compress the large request parameters).
 */
public abstract class CdLz4 {

    /**
     * @param decompressedLength the exact length of the decompressed data
     */
    public static byte[] decompress(final byte[] src, final int decompressedLength) {
        final byte[] dst = new byte[decompressedLength];
        int sp = 0;
        int dp = 0;
        while (sp < src.length) {
            final int token = src[sp++] & 0xFF;

            // High nibble is the literal count; 15 means extra bytes follow, each added, a 255
            // meaning one more. E.g. 15, 255, 10 gives 280.
            int literalLength = token >>> 4;
            if (literalLength == 15) {
                int b;
                do {
                    b = src[sp++] & 0xFF;
                    literalLength += b;
                } while (b == 255);
            }
            // Bounds checked before arraycopy so malformed input is reported as such.
            if (sp + literalLength > src.length || dp + literalLength > dst.length) {
                throw new IllegalArgumentException("LZ4: malformed input (literals at " + sp + ")");
            }
            System.arraycopy(src, sp, dst, dp, literalLength);
            sp += literalLength;
            dp += literalLength;

            // Only the last sequence may end after its literals.
            if (sp >= src.length) {
                // the last sequence has literals only
                break;
            }

            // Two-byte little-endian offset, e.g. 0x10 0x00 gives 16.
            final int offset = (src[sp] & 0xFF) | ((src[sp + 1] & 0xFF) << 8);
            sp += 2;
            // Zero, or more than already written, would read before the start of the output.
            if (offset == 0 || offset > dp) {
                throw new IllegalArgumentException("LZ4: malformed input (offset " + offset + " at " + sp + ")");
            }
            int matchLength = token & 0x0F;
            if (matchLength == 15) {
                int b;
                do {
                    b = src[sp++] & 0xFF;
                    matchLength += b;
                } while (b == 255);
            }
            // The minimum match is 4, so a nibble of 0 copies 4 bytes.
            matchLength += 4;
            if (dp + matchLength > dst.length) {
                throw new IllegalArgumentException("LZ4: malformed input (match past the end at " + sp + ")");
            }
            // byte by byte: the match may overlap what it copies
            for (int i = 0; i < matchLength; i++) {
                // E.g. offset 1, length 5 repeats the last byte five times.
                dst[dp] = dst[dp - offset];
                dp++;
            }
        }
        // The length must be exact; shorter output is rejected too.
        if (dp != decompressedLength) {
            throw new IllegalArgumentException("LZ4: decompressed length " + dp + " instead of " + decompressedLength);
        }
        return dst;
    }
}
