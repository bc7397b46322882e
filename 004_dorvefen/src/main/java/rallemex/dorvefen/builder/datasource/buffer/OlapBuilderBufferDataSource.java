package rallemex.dorvefen.builder.datasource.buffer;

import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryDataSource;

/**
 * The in-memory data source holding the rows pushed for an incremental load (one buffer table per
 * updated table).
 */
public class OlapBuilderBufferDataSource extends OlapBuilderInMemoryDataSource {

    public OlapBuilderBufferDataSource(String name) {
        super(name);
    }

    @Override
    protected String getReportDataSourceType() {
        // Type key and caption reported for this source; the storage behaviour is that of the
        // in-memory source.
        return "buffer";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "Buffer";
    }
}
