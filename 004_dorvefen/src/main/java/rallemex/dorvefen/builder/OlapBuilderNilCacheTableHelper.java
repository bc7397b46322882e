package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * No table cache: every table is read from its data source each time.
 */
public class OlapBuilderNilCacheTableHelper implements OlapBuilderCacheTableHelper {

    @Override
    public void setupTableCache(Collection<IOlapBuilderDataTableDef> tables) {
    }

    @Override
    public boolean isCached(IOlapBuilderDataTableDef table) {
        // No table is ever cached, so rows always come from the data source and
        // createCachedRowReader is never expected to supply them.
        return false;
    }

    @Override
    @Nullable
    public IOlapBuilderTableRowReader createCachedRowReader(IOlapBuilderDataTableDef table) {
        return null;
    }

    @Override
    public IOlapBuilderTableRowReader decorateRowReader(IOlapBuilderDataTableDef table, IOlapBuilderTableRowReader rowReader) {
        // The reader is returned as is: no row is copied or kept.
        return rowReader;
    }

    @Override
    public void cleanupTableCache() {
    }
}
