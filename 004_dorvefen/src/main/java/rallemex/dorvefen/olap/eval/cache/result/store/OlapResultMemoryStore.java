package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactByteList;
import rallemex.dorvefen.olap.facts.column.memlist.OlapFactBytePaginatedList;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Result store in the Java heap. The size is in MB: one buffer of 2^20 bytes per MB.
 */
public class OlapResultMemoryStore extends OlapResultStore {
    public OlapResultMemoryStore(@Nullable IOlapResultStoreListener listener, CdVFileSystem vfs, boolean compressionEnabled, int resultStoreSizeMB) {
        // Sizes below 1 MB are raised to 1, e.g. 0 gives one buffer; the heap store needs no
        // temporary directory.
        super(listener, vfs, null, compressionEnabled, Math.max(1, resultStoreSizeMB), DEFAULT_BUFFER_BITS, DEFAULT_CHUNK_BITS);
    }

    @Override
    public boolean isMemory() {
        return true;
    }

    @Override
    protected IOlapFactByteList createList(CdVFileSystem vfs, @Nullable File tmpDirectory, int bufferBits) {
        // vfs and tmpDirectory are not used here.
        return new OlapFactBytePaginatedList(bufferBits);
    }
}
