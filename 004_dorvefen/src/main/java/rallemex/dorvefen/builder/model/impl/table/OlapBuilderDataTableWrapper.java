package rallemex.dorvefen.builder.model.impl.table;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdSetList;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadMarker;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Delegating decorator: every interface method forwards unchanged to the wrapped table definition.
 * There is no state of its own, so behavior, including listeners, filters and identity, is
 * whatever the underlying object does. Subclasses can override single methods to change one aspect
 * while keeping the rest.
 */
public class OlapBuilderDataTableWrapper implements IOlapBuilderDataTableDef<IOlapBuilderConnection> {
    private final IOlapBuilderDataTableDef<IOlapBuilderConnection> underlying;

    /**
     * The wrapped definition is stored without a null check; a null argument only fails on the
     * first delegated call.
     */
    public OlapBuilderDataTableWrapper(IOlapBuilderDataTableDef<IOlapBuilderConnection> underlying) {
        this.underlying = underlying;
    }

    /**
     * Renaming goes to the wrapped object, so every other holder of that object sees the new name
     * too.
     */
    @Override
    public void setName(String name) {
        underlying.setName(name);
    }

    @Override
    public String getName() {
        return underlying.getName();
    }

    @Override
    @Nullable
    public String getDescription() {
        return underlying.getDescription();
    }

    /**
     * true when table or view was discovered in initial data source (actual context)
     *
     * @return bool
     */
    @Override
    public boolean isDiscoveredInDataSource() {
        return underlying.isDiscoveredInDataSource();
    }

    /**
     * object visual id in actual source context (when actual DataTable or DataView def)
     *
     * @return visual id
     */
    @Override
    public String getContextVisualId() {
        return underlying.getContextVisualId();
    }

    /**
     * get config object validator
     *
     * @return validator
     */
    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderDataSource<IOlapBuilderConnection>, IOlapBuilderDataTableDef<IOlapBuilderConnection>> getValidator() {
        return underlying.getValidator();
    }

    @Override
    public String getId() {
        return underlying.getId();
    }

    @Override
    public void setId(String id) {
        underlying.setId(id);
    }

    /**
     * reset ID
     *
     * @return reseted ID
     */
    @Override
    public String resetId() {
        // The new ID is produced and stored by the underlying object, and the wrapper returns that
        // value.
        return underlying.resetId();
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return underlying.getInternalFriendlyTypeName();
    }

    @Override
    public void onReferenceStarted() {
        underlying.onReferenceStarted();
    }

    /**
     * resolve data references
     *
     * @param referenceSolver references solver
     * @param cycleDetector view cycle detector
     */
    @Override
    public void solveReferences(OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector) {
        underlying.solveReferences(referenceSolver, cycleDetector);
    }

    @Override
    public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
        underlying.solveDirectReferences(referenceSolver);
    }

    @Override
    public List<IOlapBuilderTabularDataDef> getDirectUnderlyings() {
        return underlying.getDirectUnderlyings();
    }

    /**
     * The returned collection comes from the underlying table and is not wrapped. Any table
     * reached through it is the underlying table, not this wrapper.
     */
    @Override
    public CdSetList<IOlapBuilderDataTableDef> getUnderlyingTables() {
        return underlying.getUnderlyingTables();
    }

    @Override
    public Set<IOlapBuilderDataViewDef> getAllViews() {
        return underlying.getAllViews();
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getSelectedColumns() {
        return underlying.getSelectedColumns();
    }

    /**
     * return true if actual table or view allows to cleanup unused columns
     *
     * @return bool
     */
    @Override
    public boolean canCleanupNotUsedColumns() {
        return underlying.canCleanupNotUsedColumns();
    }

    /**
     * return true if actual table or view allows cleanup of this column
     *
     * @param column column to check
     * @return bool
     */
    @Override
    public boolean canCleanupNotUsedColumn(IOlapBuilderDataColumnDef column) {
        return underlying.canCleanupNotUsedColumn(column);
    }

    /**
     * add row listener
     *
     * @param listener row listener
     */
    @Override
    public void addListener(IOlapBuilderTableListener listener) {
        // Listeners are registered on the underlying table. Events it fires therefore pass its own
        // definition, not this wrapper, as the table argument.
        underlying.addListener(listener);
    }

    /**
     * remove listener
     *
     * @param listener row listener
     */
    @Override
    public void removeListener(IOlapBuilderTableListener listener) {
        underlying.removeListener(listener);
    }

    /**
     * clear all listeners
     */
    @Override
    public void clearAllListeners() {
        underlying.clearAllListeners();
    }

    /**
     * add row filter
     *
     * @param filter table filter
     */
    @Override
    public void addRowFilter(IOlapBuilderTableFilter filter) {
        underlying.addRowFilter(filter);
    }

    /**
     * clear all row filters
     */
    @Override
    public void clearAllRowFilters() {
        underlying.clearAllRowFilters();
    }

    /**
     * get file name used to load records
     *
     * @return filename
     */
    @Override
    public String getFileName() {
        return underlying.getFileName();
    }

    /**
     * get table ds
     *
     * @return data source
     */
    @Override
    public IOlapBuilderDataSource<IOlapBuilderConnection> getDataSource() {
        return underlying.getDataSource();
    }

    /**
     * set data source
     *
     * @param dataSource data source
     */
    @Override
    public void setDataSource(IOlapBuilderDataSource dataSource) {
        // The raw IOlapBuilderDataSource type is forwarded without a generic check, so connection
        // type mismatches only show up later, in the underlying table.
        underlying.setDataSource(dataSource);
    }

    /**
     * get loaded number of rows limit (input datas limit)
     *
     * @return number of rows limit
     */
    @Override
    public int getRowLimit() {
        return underlying.getRowLimit();
    }

    /**
     * get incremental load column name
     *
     * @return column name
     */
    @Override
    @Nullable
    public String getIncrementalLoadColumnName() {
        return underlying.getIncrementalLoadColumnName();
    }

    /**
     * get incremental load strategy
     *
     * @return strategy
     */
    @Override
    @Nullable
    public OlapIncrementalLoadStrategy getIncrementalLoadStrategy() {
        return underlying.getIncrementalLoadStrategy();
    }

    /**
     * @return true if table rows must be processed partition by partition
     */
    @Override
    public boolean hasTablePartitioning() {
        return underlying.hasTablePartitioning();
    }

    /**
     * get table partitioning column name
     * @see #getPartitioningColumnNameTableX()
     * @return partitioning column name
     */
    @Override
    @Nullable
    public String getPartitioningColumnName() {
        return underlying.getPartitioningColumnName();
    }

    /**
     * get table partitioning columnX name
     * @see #getPartitioningColumnNameTableX()
     * @return partitioning column name
     */
    @Override
    @Nullable
    public String getPartitioningColumnNameX() {
        return underlying.getPartitioningColumnNameX();
    }

    /**
     * get table partitioning table x column name
     * @see #getPartitioningColumnNameX()
     * @return partitioning column name
     */
    @Override
    @Nullable
    public String getPartitioningColumnNameTableX() {
        return underlying.getPartitioningColumnNameTableX();
    }

    @Override
    public void setAllColumns(List<IOlapBuilderDataColumnDef> columns) {
        underlying.setAllColumns(columns);
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getAllColumns() {
        return underlying.getAllColumns();
    }

    /**
     * lookup column by name (or null if not used)
     *
     * @param columnName column name
     * @return column (or null)
     */
    @Override
    @Nullable
    public IOlapBuilderDataColumnDef lookupSelectedColumn(@Nullable String columnName) {
        return underlying.lookupSelectedColumn(columnName);
    }

    /**
     * hierarchy or logical level depth, null if undefined
     *
     * @return depth (or null)
     */
    @Override
    @Nullable
    public Integer getDepth() {
        return underlying.getDepth();
    }

    /**
     * hierarchy or logical level depth, null if undefined
     *
     * @param depth depth
     */
    @Override
    public void setDepth(@Nullable Integer depth) {
        underlying.setDepth(depth);
    }

    @Override
    public IOlapBuilderDataColumnDef getSelectedColumn(int pos) {
        return underlying.getSelectedColumn(pos);
    }

    /**
     * get actual column list
     *
     * @return list of actual used columns
     */
    @Override
    public List<IOlapBuilderDataColumnDef> getActualSelectedColumns() {
        return underlying.getActualSelectedColumns();
    }

    @Override
    public IOlapBuilderDataColumnDef getSelectedColumn(String name) {
        return underlying.getSelectedColumn(name);
    }

    @Override
    public boolean hasListeners() {
        return underlying.hasListeners();
    }

    /**
     * true if table has post order listener(s)
     *
     * @return bool
     */
    @Override
    public boolean hasPostOrderListener() {
        return underlying.hasPostOrderListener();
    }

    @Override
    public void forEachListener(CdAction<IOlapBuilderTableListener> action) {
        underlying.forEachListener(action);
    }

    /**
     * Arguments are passed on in the same order. A null requestedPartitions and the maxRowCount
     * limit are interpreted only by the underlying table.
     */
    @Override
    public List<IOlapBuilderTableRowReader> createRowReaders(OlapBuilderContext context, OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy, OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions, int maxRowCount) {
        return underlying.createRowReaders(context,
                processingSchedulingPolicy,
                connectionPool,
                requestedPartitions,
                maxRowCount
        );
    }

    /**
     * The lifecycle hooks (preInit, init, row processing started, new rows, partition completed,
     * completed, finally) must reach the underlying table in the same order that the builder calls
     * them here. The wrapper adds no ordering or checks of its own.
     */
    @Override
    public void preInit(OlapBuilderContext context) {
        underlying.preInit(context);
    }

    @Override
    public void init(OlapBuilderContext context) {
        underlying.init(context);
    }

    @Override
    public void onTableRowProcessingStarted(OlapBuilderContext context) {
        underlying.onTableRowProcessingStarted(context);
    }

    @Override
    public void onNewRow(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow row) {
        underlying.onNewRow(context, partitionKey, rowNb, row);
    }

    /**
     * The parameter order differs from the listener batch event: rows come before batchRowOffset.
     * Keep it that way when forwarding so that the offset and the list are not mixed up.
     */
    @Override
    public void onNewRows(OlapBuilderContext context,
                          @Nullable IOlapBuilderTablePartitionKey partitionKey,
                          List<IOlapBuilderTableRow> rows,
                          int batchRowOffset) {
        underlying.onNewRows(context, partitionKey, rows, batchRowOffset);
    }

    /**
     * event notification: when table partition processing has been completed
     *
     * @param context          context
     * @param partitionKey partition key
     */
    @Override
    public void onProcessingTablePartitionCompleted(OlapBuilderContext context, IOlapBuilderTablePartitionKey partitionKey) {
        underlying.onProcessingTablePartitionCompleted(context, partitionKey);
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context) {
        underlying.onTableProcessingCompleted(context);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context) {
        underlying.onTableProcessingFinally(context);
    }

    /**
     * create incremental load marker at the specified save point
     *
     * @param savePoint save point
     * @return marker
     */
    @Override
    public IncrLoadMarker createIncrLoadMarker(IncrLoadTableSavePoint savePoint) {
        // The marker comes from the underlying table's state for the given save point.
        return underlying.createIncrLoadMarker(savePoint);
    }
}
