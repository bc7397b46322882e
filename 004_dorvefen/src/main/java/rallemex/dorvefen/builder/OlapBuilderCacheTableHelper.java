package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Tables read several times while building a schema (e.g. by dimensions and facts) may be cached:
 * their rows are kept in memory the first time they are read, then replayed.
 */
public interface OlapBuilderCacheTableHelper {

    /**
     * Only the tables passed here are meant to be answered by isCached and the cached readers.
     */
    void setupTableCache(Collection<IOlapBuilderDataTableDef> tables);

    boolean isCached(IOlapBuilderDataTableDef table);

    /**
     * A reader over the cached rows of the table; null when the table has not been read yet.
     */
    @Nullable
    IOlapBuilderTableRowReader createCachedRowReader(IOlapBuilderDataTableDef table);

    /**
     * Wraps the reader so that the rows it reads are cached for the table.
     */
    IOlapBuilderTableRowReader decorateRowReader(IOlapBuilderDataTableDef table, IOlapBuilderTableRowReader rowReader);

    /**
     * This frees the rows kept since setupTableCache. Cached readers created after it cannot
     * replay them.
     */
    void cleanupTableCache();
}
