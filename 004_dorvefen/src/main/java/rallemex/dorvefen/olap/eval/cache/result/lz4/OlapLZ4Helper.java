package rallemex.dorvefen.olap.eval.cache.result.lz4;

import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream;
import org.jetbrains.annotations.Nullable;

/**
 * LZ4 (block format) compression of the cached results. A result that does not get smaller is
 * kept as is (see OlapLZ4Result.isStoredAsIs).
 */
public abstract class OlapLZ4Helper {
    /**
     * Null when the (compressed) result is larger than maxCompressedSize.
     */
    @Nullable
    public static OlapLZ4Result compress(boolean compressionEnabled, int maxCompressedSize, OlapResultStoreSerializer serializer) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        serializer.write(raw);
        byte[] bytes = raw.toByteArray();
        // Starts as the raw form, with both lengths equal.
        OlapLZ4Result result = new OlapLZ4Result(bytes.length, bytes.length, bytes);
        // An empty result is never compressed; it is stored as zero raw bytes.
        if (compressionEnabled && bytes.length > 0) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (OutputStream out = new BlockLZ4CompressorOutputStream(compressed)) {
                out.write(bytes);
            }
            // Kept compressed only when strictly smaller, e.g. 100 raw bytes compressing to 100
            // stay raw; equal lengths therefore always mean raw.
            if (compressed.size() < bytes.length) {
                result = new OlapLZ4Result(compressed.size(), bytes.length, compressed.toByteArray());
            }
        }
        // The limit applies to the stored size, e.g. 10000 raw bytes compressed to 3000 pass a
        // limit of 4000.
        return result.getCompressedLength() <= maxCompressedSize ? result : null;
    }

    /**
     * The decompressedLength bytes of the stored ones.
     */
    public static byte[] decompress(byte[] stored, int decompressedLength) throws IOException {
        // Equal lengths mark raw bytes, returned as the same array without a copy.
        if (stored.length == decompressedLength) {
            return stored;
        }
        byte[] result = new byte[decompressedLength];
        try (InputStream in = new BlockLZ4CompressorInputStream(new ByteArrayInputStream(stored))) {
            int pos = 0;
            // read may return fewer bytes than asked, so loop until full; an end of stream before
            // that means a truncated result.
            while (pos < decompressedLength) {
                int read = in.read(result, pos, decompressedLength - pos);
                if (read < 0) {
                    throw new IOException("truncated LZ4 result [" + pos + "/" + decompressedLength + "]");
                }
                pos += read;
            }
        }
        return result;
    }
}
