/*
 * Keeps a table's rows column by column, with one fact column per selected column definition, and
 * serves reads, in-place edits, sorting, aggregation and grouping on them. Rows arrive through
 * onNewRow, which appends one cell to every column, so values and selectedColumns stay parallel
 * and all columns share one length. Lookups by column values go through OlapBuilderTableCacheIndex
 * objects, cached in indexMap by their list of column names. Any edit that changes cells drops the
 * cached indexes that cover the edited column. Sort drops all of them. Edits, sorting and index
 * creation synchronize on LOCK.
 */
package rallemex.dorvefen.builder.model.impl.view.javascript.tablecache;

import rallemex.common.collection.CdArrays;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnCountRowsAggregator;
import rallemex.dorvefen.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.memlist.OlapFactPaginatedListFactory;
import rallemex.dorvefen.pub.view.IOlapCachedTable;
import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableCache {

    /**
     * One paginated-list factory, static and shared by every column that any table cache creates.
     */
    private final static OlapFactPaginatedListFactory factory = new OlapFactPaginatedListFactory(15);

    /**
     * Keyed by column names in the order requested, so ["a","b"] and ["b","a"] map to separate
     * indexes; List equality lets a fresh array with the same names find an existing entry.
     */
    final Map<List<String>, OlapBuilderTableCacheIndex> indexMap;
    final List<IOlapBuilderDataColumnDef> selectedColumns;
    /**
     * Parallel to selectedColumns: values.get(i) holds the cells of selectedColumns.get(i).
     */
    final ArrayList<OlapScalarEntityFactColumn> values;

    private final OlapBuilderContext context;
    private final String name;
    private final Object LOCK = new Object();
    private final IOlapDataTableDef tableCache;

    public OlapBuilderTableCache(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        indexMap = new ConcurrentHashMap<>();
        this.context = context;
        this.tableCache = new TableDef();
        this.selectedColumns = tabularData.getSelectedColumns();
        this.values = new ArrayList<>(selectedColumns.size());
        for (int i = 0; i < selectedColumns.size(); i++) {
            IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
            OlapScalarEntityFactColumn dataCol = createColumn(columnDef);
            values.add(dataCol);
        }
        this.name = tabularData.getName();
    }

    /**
     * Wraps columns that are already filled, as groupBy on an index does; the caller must pass
     * columns and values as parallel lists of equal length.
     */
    OlapBuilderTableCache(OlapBuilderContext context, List<IOlapBuilderDataColumnDef> columns, ArrayList<OlapScalarEntityFactColumn> values, String name) {
        indexMap = new ConcurrentHashMap<>();
        this.context = context;
        this.selectedColumns = columns;
        this.values = values;
        this.name = name;
        this.tableCache = new TableDef();
    }

    OlapBuilderContext context() {
        return context;
    }

    /**
     * Types that are neither string nor array get their own type-specific column. Strings and
     * arrays are both stored in a comparable column with STRING input type.
     */
    OlapScalarEntityFactColumn createColumn(IOlapBuilderDataColumnDef columnDef) {
        if (!columnDef.getType().isString() && !columnDef.isArray()) {
            return columnDef.getType().createScalarEntityFactColumn(factory, null);
        }
        return new OlapComparableEntityFactColumn(factory, null, OlapBuilderInputType.STRING);
    }

    public String getTableName() {
        return name;
    }

    /**
     * Appends one value to every column in column order, which keeps all columns the same length.
     */
    public void onNewRow(int rowNb, IOlapBuilderTableRow data) {
        for (int i = 0; i < selectedColumns.size(); i++) {
            OlapScalarEntityFactColumn factColumn = values.get(i);
            IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
            factColumn.addNewValue(data.getJavaNativeDataValue(columnDef));
        }
    }

    public void trimToSize() {
        for (OlapScalarEntityFactColumn value : values) {
            value.trimToSize();
        }
    }

    OlapScalarEntityFactColumn getDataColumn(int colIdx) {
        return values.get(colIdx);
    }

    /**
     * Searches by name; an unknown name throws instead of returning -1.
     */
    int getExistingColumnIndex(String columnName) {
        int idx = getColumnIndex(columnName);
        if (idx < 0) {
            throw new RuntimeException("Could not find column '" + columnName + "' in table '" + getTableName() + "'");
        }
        return idx;
    }

    private int getColumnIndex(String columnName) {
        for (int i = 0; i < selectedColumns.size(); i++) {
            IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
            if (columnDef.getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index the definition reports about itself, after checking that it belongs to
     * this table. It does not search for its position in selectedColumns.
     */
    public int getExistingColumnIndex(IOlapColumnDef columnDef) {
        if (!selectedColumns.contains(columnDef)) {
            throw new RuntimeException("Column '" + columnDef + "' does not belong to table '" + getTableName() + "'");
        }
        return columnDef.getIndex();
    }

    public IOlapBuilderDataColumnDef getExistingColumn(String columnName) {
        for (int i = 0; i < selectedColumns.size(); i++) {
            IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
            if (columnDef.getName().equals(columnName)) {
                return columnDef;
            }
        }
        throw new RuntimeException("Could not find column '" + columnName + "' in table '" + getTableName() + "'");
    }

    /**
     * The first column's length stands for the row count because every column has the same length;
     * with no columns the count is 0.
     */
    public int size() {
        return values.isEmpty() ? 0 : values.get(0).size();
    }

    @Nullable
    public Comparable getValue(int rowNumber, int columnIdx) {
        OlapScalarEntityFactColumn colValues = values.get(columnIdx);
        if (rowNumber < 0 || rowNumber >= colValues.size()) {
            throw new RuntimeException("IndexOutOfBoundsException [" + rowNumber + "] - " + colValues.size());
        }
        return colValues.getValueAsObject(rowNumber);
    }

    /**
     * Writes under LOCK and then drops every cached index whose key includes this column, because
     * those indexes map old values to rows.
     */
    public void setValue(int rowNumber, int columnIdx, Comparable newValue) {
        synchronized (LOCK) {
            OlapScalarEntityFactColumn colValues = values.get(columnIdx);
            if (rowNumber < 0 || rowNumber >= colValues.size()) {
                throw new RuntimeException("IndexOutOfBoundsException [" + rowNumber + "] - " + colValues.size());
            }
            values.get(columnIdx).setValueAt(rowNumber, newValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
            clearCache(selectedColumns.get(columnIdx).getName());
        }
    }

    /**
     * Removes every index whose column-name list contains the name, so an index on ["a","b"] is
     * dropped when "a" changes.
     */
    private void clearCache(String columnName) {
        synchronized (LOCK) {
            indexMap.keySet().stream().filter(key -> key.contains(columnName)).forEach(indexMap::remove);
        }
    }

    /**
     * The first read is lock-free on the concurrent map. On a miss, createIndex checks again under
     * LOCK, so only one index is built per key.
     */
    public OlapBuilderTableCacheIndex getIndex(String[] columnNames) {
        List<String> key = Arrays.asList(columnNames);
        OlapBuilderTableCacheIndex index = indexMap.get(key);
        if (index != null) return index;
        return createIndex(key);
    }

    private OlapBuilderTableCacheIndex createIndex(List<String> columnNames) {
        synchronized (LOCK) {
            OlapBuilderTableCacheIndex index = indexMap.get(columnNames);
            if (index != null) return index;
            index = new OlapBuilderTableCacheIndex(this, columnNames);
            indexMap.put(columnNames, index);
            return index;
        }
    }

    @Nullable
    public Object aggregate(String columnName, OlapAggregationType type) {
        OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
        OlapScalarEntityFactColumn.Aggregator aggregator = getAggregator(type, dataColumn);
        dataColumn.aggregateRange(aggregator, 0, dataColumn.size());
        return aggregator.asScalarEntity().asValue();
    }

    public Object aggregate(String columnName, OlapAggregationType type, TIntArrayList rowId) {
        OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
        OlapScalarEntityFactColumn.Aggregator aggregator = getAggregator(type, dataColumn);
        // Aggregates only the listed row numbers, as groupBy passes them for one key.
        dataColumn.aggregatePoints(aggregator, rowId.toNativeArray(), rowId.size());
        return aggregator.asScalarEntity().asValue();
    }

    public Object aggregate(String columnName, OlapAggregationType type, int rowId) {
        OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
        OlapScalarEntityFactColumn.Aggregator aggregator = getAggregator(type, dataColumn);
        // The range [rowId, rowId + 1) covers exactly one row.
        dataColumn.aggregateRange(aggregator, rowId, rowId + 1);
        return aggregator.asScalarEntity().asValue();
    }

    private OlapScalarEntityFactColumn.Aggregator getAggregator(OlapAggregationType type, OlapScalarEntityFactColumn dataColumn) {
        return type == OlapAggregationType.COUNT ? new OlapFactColumnCountRowsAggregator() : dataColumn.createAggregator(type);
    }

    /**
     * Uses a one-column index; its distinct() puts all distinct values in a single array, and
     * element 0 is that array.
     */
    public Object[] distinct(String columnName) {
        return getIndex(new String[]{columnName}).distinct()[0];
    }

    public Object[][] distinct(String[] columnNames) {
        return getIndex(columnNames).distinct();
    }

    /**
     * Streams every row as a wrapper of tableWrapper at that row number; size() is read again on
     * each step.
     */
    public Stream<OlapBuilderCacheRowWrapper> stream(OlapBuilderCacheTableWrapper tableWrapper) {
        Iterator<OlapBuilderCacheRowWrapper> iterable = new Iterator<OlapBuilderCacheRowWrapper>() {
            int currRowIdx = -1;

            @Override
            public boolean hasNext() {
                int size = size();
                // The row counter advances inside hasNext, which the stream adapter calls before
                // each next. With size 2 the counter goes -1→0 (true), 0→1 (true), 1→2 (false).
                // After that the first test stops any further increment.
                return currRowIdx < size && ++currRowIdx < size;
            }

            @Override
            public OlapBuilderCacheRowWrapper next() {
                return new OlapBuilderCacheRowWrapper(tableWrapper, currRowIdx);
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterable, 0), false);
    }

    /**
     * Scans backward from the row just before rowNumber; returns -1 when no earlier non-null cell
     * exists, e.g. column [null, 4, null] with rowNumber 2 gives 1.
     */
    public int getPrevRowNotNull(int rowNumber, String columnName) {
        OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
        for (int i = rowNumber - 1; i >= 0; i--) {
            if (dataColumn.getValueAsObject(i) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans forward from the row just after rowNumber up to the column's length; returns -1 if
     * every later cell is null.
     */
    public int getNextRowNotNull(int rowNumber, String columnName) {
        OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
        for (int i = rowNumber + 1; i < dataColumn.size(); i++) {
            if (dataColumn.getValueAsObject(i) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null lookupValue matches null cells; runs under the same lock as the fill and sort
     * methods.
     */
    public void replace(String columnName, @Nullable Comparable lookupValue, @Nullable Comparable newValue) {
        synchronized (LOCK) {
            boolean replaced = false;
            OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
            for (int i = 0; i < dataColumn.size(); i++) {
                Comparable comparable = dataColumn.getValueAsObject(i);
                if ((lookupValue == null && comparable == null) || (lookupValue != null && lookupValue.equals(comparable))) {
                    dataColumn.setValueAt(i, newValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
                    replaced = true;
                }
            }
            // The cache is cleared only when at least one cell changed.
            if (replaced) {
                clearCache(columnName);
            }
        }
    }

    /**
     * Forward fill: each null takes the last non-null value above it. [null, 5, null, 7] becomes
     * [null, 5, 5, 7] and the method returns false, because row 0 had nothing above it. It returns
     * true only when every null was filled.
     */
    public boolean fillMissingPrevious(String columnName) {
        synchronized (LOCK) {
            OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
            Comparable currentNotNullValue = null;
            boolean filledAllNull = true;
            for (int i = 0; i < dataColumn.size(); i++) {
                Comparable comparable = dataColumn.getValueAsObject(i);
                if (isMissing(comparable)) {
                    if (currentNotNullValue != null) {
                        dataColumn.setValueAt(i, currentNotNullValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
                    } else {
                        filledAllNull = false;
                    }
                }
                // Tracks the value as read before any fill; a filled cell read as null leaves the
                // carried value unchanged.
                currentNotNullValue = comparable == null ? currentNotNullValue : comparable;
            }
            // Clears the column's indexes even when nothing was filled.
            clearCache(columnName);
            return filledAllNull;
        }
    }

    /**
     * Backward fill: each null takes the nearest non-null value below it. [1, null, null, 4]
     * becomes [1, 4, 4, 4]; a trailing null leaves it unfilled and makes the method return false.
     */
    public boolean fillMissingNext(String columnName) {
        synchronized (LOCK) {
            OlapScalarEntityFactColumn dataColumn = this.values.get(getExistingColumnIndex(columnName));
            Comparable currentNotNullValue = null;
            boolean filledAllNull = true;
            for (int i = dataColumn.size() - 1; i >= 0; i--) {
                Comparable comparable = dataColumn.getValueAsObject(i);
                if (isMissing(comparable)) {
                    if (currentNotNullValue != null) {
                        dataColumn.setValueAt(i, currentNotNullValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
                    } else {
                        filledAllNull = false;
                    }
                }
                currentNotNullValue = comparable == null ? currentNotNullValue : comparable;
            }
            clearCache(columnName);
            return filledAllNull;
        }
    }

    /**
     * Only null counts as missing; empty strings or zero stay as they are.
     */
    private boolean isMissing(Comparable comparable) {
        return comparable == null;
    }

    /**
     * Builds a new list on each call, with names in column order.
     */
    public ArrayList<String> columns() {
        ArrayList<String> cols = new ArrayList<>();
        for (IOlapBuilderDataColumnDef columnDef : selectedColumns) {
            cols.add(columnDef.getName());
        }
        return cols;
    }

    /**
     * Sorts row numbers by the given columns in turn, then rebuilds every column in the new row
     * order and replaces it in values. orderDirection multiplies each comparison, so a negative
     * value reverses the order.
     */
    public void sort(String[] columnName, int orderDirection) {
        synchronized (LOCK) {
            List<Integer> columns2Compare = Arrays.stream(columnName).map(this::getColumnIndex).collect(Collectors.toList());
            ArrayList<Integer> rowId = new ArrayList<>();
            for (int i = 0; i < size(); i++) {
                rowId.add(i);
            }
            rowId.sort((o1, o2) -> orderDirection * getIntegerComparator(columns2Compare, o1, o2));
            for (int i = 0; i < values.size(); i++) {
                OlapScalarEntityFactColumn column = values.get(i);
                OlapScalarEntityFactColumn newColumn = createColumn(selectedColumns.get(i));
                for (Integer newRowPos : rowId) {
                    newColumn.addNewValue(column.getValueAsObject(newRowPos));
                }
                // Replacing the column object, rather than editing it in place, keeps the old
                // cells readable while later columns are copied.
                values.set(i, newColumn);
            }
            // row numbers changed: every cached index is stale
            indexMap.clear();
        }
    }

    @NotNull
    private int getIntegerComparator(List<Integer> columns2Compare, int o1, int o2) {
        int colId;
        Comparable v1, v2;
        for (Integer value : columns2Compare) {
            colId = value;
            v1 = values.get(colId).getValueAsObject(o1);
            v2 = values.get(colId).getValueAsObject(o2);
            if (v1 == v2) {
                continue;
            }
            if (v1 == null) {
                return -1;
            }
            if (v2 == null) {
                return 1;
            }
            int cv = v1.compareTo(v2);
            if (cv != 0) {
                return cv;
            }
        }
        return 0;
    }

    /**
     * Rejects any aggregation column that is also a group-by column, then groups through the
     * cached index on the group-by columns.
     */
    public IOlapCachedTable groupBy(String[] groupByColumns, String[] aggregationColumns, String[] aggregationTypes) {
        for (int i = 0; i < aggregationColumns.length; i++) {
            String aggregationColumn = aggregationColumns[i];
            if (CdArrays.contains(aggregationColumn, groupByColumns)) {
                throw new RuntimeException("GroupBy has the same column on the aggregated columns list " + aggregationColumn);
            }
        }
        OlapBuilderTableCacheIndex index = getIndex(groupByColumns);
        return index.groupBy(groupByColumns, aggregationColumns, aggregationTypes);
    }

    public IOlapDataTableDef getTableDef() {
        return tableCache;
    }

    /**
     * Exposes the table's name and its live selectedColumns list through the public
     * table-definition interface; one instance is created per cache.
     */
    private class TableDef implements IOlapDataTableDef {
        @Override
        public String getName() {
            return OlapBuilderTableCache.this.getTableName();
        }

        @Override
        public List<? extends IOlapColumnDef> getColumns() {
            return selectedColumns;
        }
    }

    /**
     * Exposes the lock so callers can synchronize with the edit, sort and index-creation methods.
     */
    public Object getLock() {
        return LOCK;
    }
}
