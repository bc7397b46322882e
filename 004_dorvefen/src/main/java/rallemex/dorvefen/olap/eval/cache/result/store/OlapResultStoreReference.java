/*
 * Base handle to one stored result, carrying optional cache information, a key, a decompressed
 * size, a stored size and an array of chunks; subclasses supply the memory estimate through
 * sizeOf. recordRemoval clears the key, sizes and chunks, and removed tests the chunks array, so a
 * reference stays reachable after removal but reports that it was removed.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResultStoreReference
{

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * members
     * --------------------------------------------------------------------------------------------------------------------------------- */
    @Nullable
    private final OlapResultStoreInformation info;

    /**
     * Not final because recordRemoval sets it to null, after which getResultKey returns null.
     */
    private OlapResultStoreReferenceKey resultKey;

    private int decompressedSize;

    private int size;

    private int[] chunks;

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * constructor
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public OlapResultStoreReference(@Nullable OlapResultStoreInformation info, OlapResultStoreReferenceKey resultKey, int decompressedSize, int size, int[] chunks)
    {
        this.info = info;
        this.resultKey = resultKey;
        this.decompressedSize = decompressedSize;
        this.size = size;
        this.chunks = chunks;
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * public methods
     * --------------------------------------------------------------------------------------------------------------------------------- */
    @Nullable
    public OlapResultStoreInformation getInfo()
    {
        return this.info;
    }

    public OlapResultStoreReferenceKey getResultKey()
    {
        return this.resultKey;
    }

    public abstract long sizeOf();

    public int getDecompressedSize()
    {
        return this.decompressedSize;
    }

    public int getSize()
    {
        return this.size;
    }

    public int[] getChunks()
    {
        // Returns the internal array itself, so changes made by a caller also affect this
        // reference.
        return this.chunks;
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * remove
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public void recordRemoval()
    {
        // Both sizes become -1 and the key is dropped. Because removed only looks at chunks, this
        // step must keep setting it to null.
        this.decompressedSize = this.size = -1;
        this.chunks = null;
        this.resultKey = null;
    }

    public boolean removed()
    {
        // A reference built with a null chunks array also reads as removed.
        return this.chunks == null;
    }
}
