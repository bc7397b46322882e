package rallemex.dorvefen.builder.model.impl.table;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdSetList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderCacheTableHelper;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.dorvefen.builder.model.validation.OlapBuilderBaseDataTableValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadMarker;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A table of a data source as persisted in the schema (id, name, columns, incremental load and
 * partitioning options). Rows are read through row readers created by the subclasses and handed
 * to the listeners registered on the table (dimension and fact builders, views...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseDataTable<CONNECTION extends IOlapBuilderConnection>
        implements IOlapBuilderDataTableDef<CONNECTION>, IOlapBuilderJaxbListener {
    public static final CdProperty ID = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "id");
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "name");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "description");
    public static final CdProperty ROW_LIMIT = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "rowLimit");
    public static final CdProperty INCREMENTAL_LOAD_COLUMN_NAME = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "incrementalLoadColumnName");
    public static final CdProperty INCREMENTAL_LOAD_STRATEGY = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "incrementalLoadStrategy");
    public static final CdProperty PARTITIONING_COLUMN_NAME = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "partitioningColumnName");

    @XmlAttribute(required = true)
    private String id;
    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute
    @Nullable
    private String description;
    /**
     * -1 when the attribute is absent from the schema.
     */
    @XmlAttribute
    private int rowLimit = -1;
    @XmlAttribute
    @Nullable
    private String incrementalLoadColumnName;
    @XmlAttribute
    @Nullable
    private OlapIncrementalLoadStrategy incrementalLoadStrategy;
    @XmlAttribute
    @Nullable
    private String partitioningColumnName;
    @XmlAttribute
    private boolean discoveredInDataSource;
    @XmlElement(name = "column")
    private List<OlapBuilderDataColumn> columns = new ArrayList<>();

    @XmlTransient
    @Nullable
    private IOlapBuilderDataSource<CONNECTION> dataSource;
    @XmlTransient
    private final OlapBuilderDataTableListeners listeners = new OlapBuilderDataTableListeners();
    @XmlTransient
    private final List<IOlapBuilderTableFilter> rowFilters = new ArrayList<>();
    @XmlTransient
    @Nullable
    private Integer depth;

    protected OlapBuilderBaseDataTable() {
        // Each new instance gets a random id. When the table is unmarshalled, JAXB overwrites it
        // with the persisted id after this constructor runs.
        this.id = java.util.UUID.randomUUID().toString();
    }

    protected OlapBuilderBaseDataTable(String name) {
        this();
        this.name = name;
    }

    // definition

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String resetId() {
        // Replaces the id with a fresh random one and returns it, so the caller can record the new
        // value.
        id = java.util.UUID.randomUUID().toString();
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public boolean isNameReadOnly() {
        return true;
    }

    /**
     * The name of the table in its data source (a file name, a SQL table name...).
     */
    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public boolean isDiscoveredInDataSource() {
        return discoveredInDataSource;
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    @Override
    public IOlapBuilderDataSource<CONNECTION> getDataSource() {
        // Null until setDataSource is called. It is transient, so it is never restored from the
        // schema.
        return dataSource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setDataSource(IOlapBuilderDataSource dataSource) {
        // Takes a raw data source. Nothing checks that its connection type matches CONNECTION.
        this.dataSource = dataSource;
    }

    @Override
    public int getRowLimit() {
        return rowLimit;
    }

    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    @Override
    @Nullable
    public String getIncrementalLoadColumnName() {
        return incrementalLoadColumnName;
    }

    public void setIncrementalLoadColumnName(@Nullable String incrementalLoadColumnName) {
        this.incrementalLoadColumnName = incrementalLoadColumnName;
    }

    @Override
    @Nullable
    public OlapIncrementalLoadStrategy getIncrementalLoadStrategy() {
        return incrementalLoadStrategy;
    }

    public void setIncrementalLoadStrategy(@Nullable OlapIncrementalLoadStrategy incrementalLoadStrategy) {
        this.incrementalLoadStrategy = incrementalLoadStrategy;
    }

    @Override
    public boolean hasTablePartitioning() {
        return getPartitioningColumnName() != null;
    }

    @Override
    @Nullable
    public String getPartitioningColumnName() {
        // An empty name counts as no partitioning. For example, partitioningColumnName "" makes
        // hasTablePartitioning() false, so the table is read by a single full reader.
        return partitioningColumnName == null || partitioningColumnName.isEmpty() ? null : partitioningColumnName;
    }

    public void setPartitioningColumnName(@Nullable String partitioningColumnName) {
        this.partitioningColumnName = partitioningColumnName;
    }

    /**
     * The partitioning column as checked by the validators (the one of the definition).
     */
    @Override
    @Nullable
    public String getPartitioningColumnNameX() {
        return getPartitioningColumnName();
    }

    /**
     * The partitioning column as known by the underlying table (for tables reading another one).
     */
    @Override
    @Nullable
    public String getPartitioningColumnNameTableX() {
        return getPartitioningColumnName();
    }

    @Override
    public IncrLoadMarker createIncrLoadMarker(IncrLoadTableSavePoint savePoint) {
        return new IncrLoadMarker();
    }

    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderDataSource<CONNECTION>, IOlapBuilderDataTableDef<CONNECTION>> getValidator() {
        return new OlapBuilderBaseDataTableValidator<>();
    }

    @Override
    public void beforeMarshal() {
    }

    /**
     * The columns are given their position once read back.
     */
    @Override
    public void afterUnmarshal() {
        setupColumnIndexes();
    }

    // columns

    @Override
    public List<IOlapBuilderDataColumnDef> getAllColumns() {
        // This is a read-only view over the live list. addColumns appends in place, so earlier
        // views show the new columns. setAllColumns and resetColumns swap in a new list, so
        // earlier views keep the old columns.
        return Collections.unmodifiableList(columns);
    }

    /**
     * Each column gets its position in the list as its index (the position of its value in the
     * rows read from the data source).
     */
    @Override
    public void setAllColumns(List<IOlapBuilderDataColumnDef> columns) {
        this.columns = new ArrayList<>(columns.size());
        for (IOlapBuilderDataColumnDef column : columns) {
            // Only OlapBuilderDataColumn instances are accepted; any other implementation throws
            // ClassCastException.
            this.columns.add((OlapBuilderDataColumn) column);
        }
        setupColumnIndexes();
    }

    /**
     * Appends the (discovered) columns after the current ones.
     */
    public void addColumns(List<? extends IOlapBuilderDataColumnDef> columns) {
        for (IOlapBuilderDataColumnDef column : columns) {
            this.columns.add((OlapBuilderDataColumn) column);
        }
        // Existing columns keep their index, and the appended ones continue the numbering.
        setupColumnIndexes();
    }

    public void resetColumns(List<OlapBuilderDataColumn> columns) {
        this.columns = new ArrayList<>(columns);
        setupColumnIndexes();
    }

    /**
     * The index is the position in the full list, unselected columns included. For example, with a
     * (unselected) and b, b gets index 1 even though getSelectedColumn(0) returns b. This must
     * rerun after every change to the list.
     */
    private void setupColumnIndexes() {
        for (int ii = 0; ii < columns.size(); ii++) {
            columns.get(ii).setIndex(ii);
        }
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getSelectedColumns() {
        List<IOlapBuilderDataColumnDef> selected = new ArrayList<>();
        for (OlapBuilderDataColumn column : columns) {
            if (column.isSelected()) {
                selected.add(column);
            }
        }
        return selected;
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getActualSelectedColumns() {
        return getSelectedColumns();
    }

    @Override
    public IOlapBuilderDataColumnDef getSelectedColumn(int pos) {
        // pos counts only selected columns, not column indexes. The selection is rebuilt on every
        // call, and an out-of-range pos throws IndexOutOfBoundsException.
        return getSelectedColumns().get(pos);
    }

    @Override
    public IOlapBuilderDataColumnDef getSelectedColumn(String name) {
        IOlapBuilderDataColumnDef column = lookupSelectedColumn(name);
        // A null name also ends here, because lookupSelectedColumn returns null for it.
        if (column == null) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE, name);
        }
        return column;
    }

    @Override
    @Nullable
    public IOlapBuilderDataColumnDef lookupSelectedColumn(@Nullable String columnName) {
        if (columnName == null) {
            return null;
        }
        for (OlapBuilderDataColumn column : columns) {
            // Returns the first selected column whose name matches exactly (case sensitive).
            // Unselected columns with that name are skipped.
            if (column.isSelected() && columnName.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }

    @Override
    public boolean canCleanupNotUsedColumns() {
        return true;
    }

    @Override
    public boolean canCleanupNotUsedColumn(IOlapBuilderDataColumnDef column) {
        // Keeps the incremental load column and the raw partitioning column even when unused. The
        // raw field is compared, so an empty partitioning name only protects a column named "".
        return !column.getName().equals(incrementalLoadColumnName) && !column.getName().equals(partitioningColumnName);
    }

    /**
     * The columns as found in the data source (the column names and types of the table).
     */
    public List<? extends IOlapBuilderDataColumnDef> discoverAllColumns(OlapRuntimeContext context, CONNECTION connection, OlapBuilderErrorManager errorManager) {
        try {
            return doDiscoverAllColumns(context, connection, errorManager);
        } catch (OlapBuilderErrorException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, getName(), ex.getMessage());
        }
    }

    /**
     * Tables whose columns are not read from a data source (generated tables) keep their own.
     */
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, CONNECTION connection,
                                                                            OlapBuilderErrorManager errorManager) throws Exception {
        return getAllColumns();
    }

    /**
     * The columns to use when the definition of the table is refreshed from its data source.
     */
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, CONNECTION connection,
                                                                                      OlapBuilderErrorManager errorManager) {
        return discoverAllColumns(context, connection, errorManager);
    }

    /**
     * Whether the columns must be discovered again when this table is replaced by the given one.
     */
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
        // True when the table type or the file name differs. For example, the same class going
        // from "sales.csv" to "sales2.csv" gives true.
        return !getClass().equals(newTable.getClass()) || !getFileName().equals(newTable.getFileName());
    }

    // references (a table has no underlying tabular data)

    @Override
    public void onReferenceStarted() {
    }

    @Override
    public void solveReferences(OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector) {
    }

    @Override
    public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
    }

    @Override
    public List<IOlapBuilderTabularDataDef> getDirectUnderlyings() {
        return Collections.emptyList();
    }

    @Override
    public CdSetList<IOlapBuilderDataTableDef> getUnderlyingTables() {
        // A plain table's only underlying table is itself.
        CdSetList<IOlapBuilderDataTableDef> tables = new CdSetList<>();
        tables.add(this);
        return tables;
    }

    @Override
    public Set<IOlapBuilderDataViewDef> getAllViews() {
        return Collections.emptySet();
    }

    @Override
    @Nullable
    public Integer getDepth() {
        return depth;
    }

    @Override
    public void setDepth(@Nullable Integer depth) {
        this.depth = depth;
    }

    // listeners & filters

    @Override
    public void addListener(IOlapBuilderTableListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(IOlapBuilderTableListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public void clearAllListeners() {
        listeners.clearAllListeners();
    }

    @Override
    public boolean hasListeners() {
        return listeners.hasListeners();
    }

    @Override
    public boolean hasPostOrderListener() {
        for (IOlapBuilderTableListener listener : listeners.listeners()) {
            // A fresh cycle detector per listener, so each check starts with no visited views.
            if (listener.hasPostOrderListener(new OlapBuilderViewCycleDetector())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void forEachListener(CdAction<IOlapBuilderTableListener> action) {
        listeners.forEachListener(action);
    }

    protected List<IOlapBuilderTableListener> listeners() {
        return listeners.listeners();
    }

    public boolean isForFactBuilding() {
        return listeners.isForFactBuilding();
    }

    @Override
    public void addRowFilter(IOlapBuilderTableFilter filter) {
        rowFilters.add(filter);
    }

    @Override
    public void clearAllRowFilters() {
        rowFilters.clear();
    }

    private boolean acceptRow(IOlapBuilderTableRow row) {
        for (IOlapBuilderTableFilter filter : rowFilters) {
            if (!filter.accept(row)) {
                return false;
            }
        }
        return true;
    }

    // processing

    @Override
    public void preInit(OlapBuilderContext context) {
        listeners.fireTableProcessingPreInit(context, this);
    }

    @Override
    public void init(OlapBuilderContext context) {
        listeners.fireTableProcessingInit(context, this);
    }

    @Override
    public void onTableRowProcessingStarted(OlapBuilderContext context) {
        listeners.fireTableProcessingStarted(context, this);
    }

    @Override
    public void onNewRow(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow row) {
        if (acceptRow(row)) {
            // Listeners always receive all columns, not only the selected ones, because row values
            // are laid out by column index.
            listeners.fireTableNewRow(context, this, this, getAllColumns(), partitionKey, rowNb, row);
        }
    }

    @Override
    public void onNewRows(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, List<IOlapBuilderTableRow> rows, int batchRowOffset) {
        // Without filters the batch is forwarded whole. With filters, rows go one by one and keep
        // their original numbers, so dropped rows leave gaps. For example, at offset 100 with row
        // 1 rejected, listeners see rows 100 and 102.
        if (rowFilters.isEmpty()) {
            listeners.fireTableNewRows(context, this, this, getAllColumns(), partitionKey, batchRowOffset, rows);
            return;
        }
        for (int ii = 0; ii < rows.size(); ii++) {
            onNewRow(context, partitionKey, batchRowOffset + ii, rows.get(ii));
        }
    }

    @Override
    public void onProcessingTablePartitionCompleted(OlapBuilderContext context, IOlapBuilderTablePartitionKey partitionKey) {
        listeners.fireTableProcessingPartitionCompleted(context, this, partitionKey);
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context) {
        listeners.fireTableProcessingCompleted(context, this);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context) {
        listeners.fireTableProcessingFinally(context, this);
    }

    // row readers

    /**
     * One reader for the whole table, or one per (requested) partition for partitioned tables. A
     * table cached for this build is read once from its data source then replayed from memory. A
     * restore reads the rows kept in the backup, a build with backup saves the rows it reads.
     */
    @Override
    public List<IOlapBuilderTableRowReader> createRowReaders(OlapBuilderContext context, OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
                                                             OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions,
                                                             int maxRowCount) {
        List<IOlapBuilderTableRowReader> readers = new ArrayList<>();
        // A restore takes priority over every other source: the backup reader alone reads the
        // table.
        IOlapBuilderTableRowReader restoreReader = context.createRowReaderForRestore(this, hasTablePartitioning());
        if (restoreReader != null) {
            readers.add(restoreReader);
            return readers;
        }
        if (hasTablePartitioning()) {
            // Partition readers from the backup replace any data source read when at least one
            // exists.
            readers.addAll(context.createPartitionRowReadersForRestore(this));
            if (!readers.isEmpty()) {
                return readers;
            }
            // Each partition reader is wrapped for backup with the partitioned flag set. The base
            // doGetPartitionKeys throws, so a partitioned table must override it.
            for (IOlapBuilderTablePartitionKey partitionKey : doGetPartitionKeys(context, connectionPool, requestedPartitions)) {
                readers.add(context.decorateRowReaderForBackup(doCreatePartitionTableRowReaders(context, connectionPool, partitionKey), true));
            }
            return readers;
        }
        // The table cache is only used for full reads (maxRowCount -1). A limited read bypasses
        // it, so a partial row set is never stored as the table's rows.
        if (maxRowCount == -1 && isCached(context)) {
            IOlapBuilderTableRowReader cachedReader = createRowReaderForTableCacheRead(context);
            // Null on the first cached read. The table is then read from its data source through a
            // reader that records the rows, and later reads replay them.
            if (cachedReader != null) {
                readers.add(context.decorateRowReaderForBackup(cachedReader, false));
            } else {
                readers.add(context.decorateRowReaderForBackup(decorateRowReaderForTableCache(context, doCreateFullTableRowReader(context, connectionPool, maxRowCount)), false));
            }
            return readers;
        }
        readers.add(context.decorateRowReaderForBackup(doCreateFullTableRowReader(context, connectionPool, maxRowCount), false));
        return readers;
    }

    private boolean isCached(OlapBuilderContext context) {
        OlapBuilderCacheTableHelper helper = context.getCacheTableHelper();
        // No cache helper means not cached. The cache methods below call the helper without a null
        // check and are only reached once this returns true.
        return helper != null && helper.isCached(this);
    }

    protected abstract IOlapBuilderTableRowReader<CONNECTION> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount);

    /**
     * The partitions of a partitioned table; tables supporting partitioning override this.
     */
    protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                     @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
        // Reached when a table declares a partitioning column but its type does not support
        // partitioning.
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_PARTITION_COLUMN_INVALID, getName(), getPartitioningColumnName());
    }

    protected IOlapBuilderTableRowReader<CONNECTION> doCreatePartitionTableRowReaders(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                                     IOlapBuilderTablePartitionKey partitionKey) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_PARTITION_COLUMN_INVALID, getName(), getPartitioningColumnName());
    }

    /**
     * A reader replaying the rows cached during this build; null when they are not cached yet.
     */
    @Nullable
    protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context) {
        return context.getCacheTableHelper().createCachedRowReader(this);
    }

    /**
     * Wraps the reader so the rows it reads are kept in the table cache.
     */
    protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context, IOlapBuilderTableRowReader rowReader) {
        return context.getCacheTableHelper().decorateRowReader(this, rowReader);
    }

    @Override
    public String toString() {
        return name;
    }
}
