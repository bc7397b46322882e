package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactByteList;
import rallemex.dorvefen.olap.facts.column.memmaplist.OlapFactByteMemMapList;
import rallemex.dorvefen.olap.facts.column.memmaplist.OlapFactMemMapListConfiguration;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Result store in memory-mapped files of the temporary directory. The size is in MB: one buffer of 2^20 bytes per MB.
 */
public class OlapResultMmapStore extends OlapResultStore {
    public OlapResultMmapStore(@Nullable IOlapResultStoreListener listener, CdVFileSystem vfs, File tmpDirectory, boolean compressionEnabled, int resultStoreSizeMB) {
        // Sizes below 1 MB are raised to 1, e.g. 0 or -5 give one buffer of 2^20 bytes.
        super(listener, vfs, tmpDirectory, compressionEnabled, Math.max(1, resultStoreSizeMB), DEFAULT_BUFFER_BITS, DEFAULT_CHUNK_BITS);
    }

    @Override
    public boolean isMmap() {
        return true;
    }

    @Override
    protected IOlapFactByteList createList(CdVFileSystem vfs, @Nullable File tmpDirectory, int bufferBits) {
        // The same bufferBits is passed for both size settings of the configuration.
        return OlapFactByteMemMapList.create(new OlapFactMemMapListConfiguration(tmpDirectory, "result-cache", bufferBits, bufferBits));
    }
}
