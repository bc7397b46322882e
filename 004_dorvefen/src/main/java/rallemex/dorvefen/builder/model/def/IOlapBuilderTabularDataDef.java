package rallemex.dorvefen.builder.model.def;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdSetList;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Rows with named columns: a data table read from a data source, or a view computed from other
 * tabular data. Listeners (dimension/fact builders...) receive the rows while they are processed.
 */
public interface IOlapBuilderTabularDataDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    void setName(String name);

    @Nullable
    String getDescription();

    String getId();

    void setId(String id);

    String resetId();

    String getInternalFriendlyTypeName();

    default boolean isView() {
        // Decided by type alone: any IOlapBuilderDataViewDef is a view, anything else is not.
        return this instanceof IOlapBuilderDataViewDef;
    }

    /**
     * true when table or view was discovered in initial data source (actual context)
     */
    boolean isDiscoveredInDataSource();

    void onReferenceStarted();

    void solveReferences(OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector);

    void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver);

    List<IOlapBuilderTabularDataDef> getDirectUnderlyings();

    CdSetList<IOlapBuilderDataTableDef> getUnderlyingTables();

    Set<IOlapBuilderDataViewDef> getAllViews();

    List<IOlapBuilderDataColumnDef> getSelectedColumns();

    List<IOlapBuilderDataColumnDef> getActualSelectedColumns();

    IOlapBuilderDataColumnDef getSelectedColumn(int pos);

    IOlapBuilderDataColumnDef getSelectedColumn(String name);

    /**
     * Accepts a null name and may return null, unlike getSelectedColumn(String).
     */
    @Nullable
    IOlapBuilderDataColumnDef lookupSelectedColumn(@Nullable String columnName);

    void setAllColumns(List<IOlapBuilderDataColumnDef> columns);

    List<IOlapBuilderDataColumnDef> getAllColumns();

    boolean canCleanupNotUsedColumns();

    boolean canCleanupNotUsedColumn(IOlapBuilderDataColumnDef column);

    @Nullable
    Integer getDepth();

    /**
     * The depth may be null.
     */
    void setDepth(@Nullable Integer depth);

    void addListener(IOlapBuilderTableListener listener);

    void removeListener(IOlapBuilderTableListener listener);

    void clearAllListeners();

    boolean hasListeners();

    boolean hasPostOrderListener();

    void forEachListener(CdAction<IOlapBuilderTableListener> action);

    void addRowFilter(IOlapBuilderTableFilter filter);

    void clearAllRowFilters();

    void preInit(OlapBuilderContext context);

    void init(OlapBuilderContext context);

    void onTableRowProcessingStarted(OlapBuilderContext context);

    /**
     * rowNb numbers this single row.
     */
    void onNewRow(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow row);

    /**
     * batchRowOffset locates the first row of the batch within the rows processed.
     */
    void onNewRows(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, List<IOlapBuilderTableRow> rows, int batchRowOffset);

    /**
     * Called once per partition, with a non-null partition key.
     */
    void onProcessingTablePartitionCompleted(OlapBuilderContext context, IOlapBuilderTablePartitionKey partitionKey);

    void onTableProcessingCompleted(OlapBuilderContext context);

    /**
     * Called after onTableProcessingCompleted in the table's lifecycle.
     */
    void onTableProcessingFinally(OlapBuilderContext context);
}
