package rallemex.dorvefen.olap.eval.cache.result.lz4;

/**
 * A result as stored: the first compressedLength bytes of the buffer, decompressedLength once
 * decompressed. Equal lengths mean the bytes are stored as is.
 */
public class OlapLZ4Result {
    private final int compressedLength;
    private final int decompressedLength;
    /**
     * The buffer is kept as given, not copied, so callers must not change it afterwards.
     */
    private final byte[] compressedBuffer;

    public OlapLZ4Result(int compressedLength, int decompressedLength, byte[] compressedBuffer) {
        this.compressedLength = compressedLength;
        this.decompressedLength = decompressedLength;
        this.compressedBuffer = compressedBuffer;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public int getDecompressedLength() {
        return decompressedLength;
    }

    public byte[] getCompressedBuffer() {
        return compressedBuffer;
    }
}
