package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.dorvefen.olap.eval.cache.result.lz4.OlapLZ4Helper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * A result read back from the store: its bytes (decompressed when needed) and the information
 * stored with it.
 */
public class OlapResultStoreDeSerializer {
    private final boolean compressionEnabled;
    private final int decompressedSize;
    private final byte[] stored;
    @Nullable
    private final OlapResultStoreInformation info;

    public OlapResultStoreDeSerializer(boolean compressionEnabled, int decompressedSize, byte[] stored, @Nullable OlapResultStoreInformation info) {
        this.compressionEnabled = compressionEnabled;
        this.decompressedSize = decompressedSize;
        this.stored = stored;
        this.info = info;
    }

    @Nullable
    public OlapResultStoreInformation getInfo() {
        return info;
    }

    /**
     * The bytes of the result as written by its serializer.
     */
    public byte[] read() throws IOException {
        // With compression off the stored bytes are the result, and their length is not checked
        // against decompressedSize.
        if (!compressionEnabled) {
            // Returned without a copy; changing the array changes this object's bytes.
            return stored;
        }
        // Stored bytes of exactly decompressedSize are raw and returned as is; any other length is
        // decoded as LZ4.
        return OlapLZ4Helper.decompress(stored, decompressedSize);
    }

    /**
     * Writes the bytes of the result as written by its serializer.
     */
    public void read(OutputStream out) throws IOException {
        out.write(read());
    }

    /**
     * The bytes of the result, a failing decompression as an unchecked error.
     */
    public byte[] bytes() {
        // For callers that cannot throw IOException.
        try {
            return read();
        } catch (IOException ex) {
            throw new UncheckedIOException("[result-cache] could not read a cached result", ex);
        }
    }
}
