package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadMarker;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A table of a data source: its rows are read through row readers (one per partition).
 */
public interface IOlapBuilderDataTableDef<CONNECTION extends IOlapBuilderConnection> extends IOlapBuilderTabularDataDef {

    /**
     * Narrows the validator type to this table and its typed data source.
     */
    @Override
    OlapValidator<OlapBuilderValidationContext, IOlapBuilderDataSource<CONNECTION>, IOlapBuilderDataTableDef<CONNECTION>> getValidator();

    String getFileName();

    IOlapBuilderDataSource<CONNECTION> getDataSource();

    /**
     * Takes a raw IOlapBuilderDataSource, while getDataSource returns the typed one.
     */
    void setDataSource(IOlapBuilderDataSource dataSource);

    int getRowLimit();

    @Nullable
    String getIncrementalLoadColumnName();

    @Nullable
    OlapIncrementalLoadStrategy getIncrementalLoadStrategy();

    boolean hasTablePartitioning();

    @Nullable
    String getPartitioningColumnName();

    @Nullable
    String getPartitioningColumnNameX();

    @Nullable
    String getPartitioningColumnNameTableX();

    /**
     * The list holds one reader per partition; requestedPartitions may be null.
     */
    List<IOlapBuilderTableRowReader> createRowReaders(OlapBuilderContext context, OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
                                                      OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions,
                                                      int maxRowCount);

    IncrLoadMarker createIncrLoadMarker(IncrLoadTableSavePoint savePoint);
}
