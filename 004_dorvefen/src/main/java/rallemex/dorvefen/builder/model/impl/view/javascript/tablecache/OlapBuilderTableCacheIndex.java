/*
 * Maps each combination of values in a fixed list of columns to the row numbers that hold it,
 * built once in the constructor from the table's current columns. A row number is stored as an
 * Integer when the combination occurs once and as a TIntArrayList in ascending order once it
 * repeats. Lookups, row streams, first-match, distinct and groupBy all read this one map. The map
 * is never updated afterwards, so it relies on the owning table cache to discard the index
 * whenever the covered cells or row order change.
 */
package rallemex.dorvefen.builder.model.impl.view.javascript.tablecache;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.pub.view.IOlapCachedTable;
import rallemex.dorvefen.pub.view.IOlapCachedTableRow;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableCacheIndex {

    /**
     * Keys are lists of cell values in colNames order; values are either an Integer row number or
     * a TIntArrayList of row numbers.
     */
    private final Map<List<Object>, Object> mapValuesColIdx = new HashMap<>();

    private final OlapBuilderTableCache tableCache;
    private final List<String> colNames;

    public OlapBuilderTableCacheIndex(OlapBuilderTableCache tableCache, List<String> colNames) {
        this.tableCache = tableCache;
        this.colNames = colNames;
        int numValues = 0;
        ArrayList<OlapScalarEntityFactColumn> colValues = new ArrayList<>();
        for (int i = 0; i < colNames.size(); i++) {
            int colIdx = tableCache.getExistingColumnIndex(colNames.get(i));
            OlapScalarEntityFactColumn dataColumn = tableCache.getDataColumn(colIdx);
            colValues.add(dataColumn);
            // Takes the row count from the first column that is not empty; the columns of one
            // table share a length.
            numValues = numValues != 0 ? numValues : dataColumn.size();
        }
        for (int i = 0; i < numValues; i++) {
            ArrayList<Object> key = new ArrayList<>(colNames.size());
            for (int j = 0; j < colValues.size(); j++) {
                OlapScalarEntityFactColumn dataColumn = colValues.get(j);
                key.add(dataColumn.getValueAsObject(i));
            }
            // Rows for key ("x") found at 0, 3 and 5 are stored as 0, then [0, 3], then [0, 3, 5].
            Object lookupIdx = mapValuesColIdx.get(key);
            if (lookupIdx == null) {
                mapValuesColIdx.put(key, i);
            } else if (lookupIdx instanceof TIntArrayList) {
                ((TIntArrayList) lookupIdx).add(i);
            } else {
                TIntArrayList arrayList = new TIntArrayList(2);
                arrayList.add((int) lookupIdx);
                arrayList.add(i);
                mapValuesColIdx.put(key, arrayList);
            }
        }
    }

    @Nullable
    public Comparable lookupValue(List<Object> lookupValues, String columnName) {
        int idx = tableCache.getExistingColumnIndex(columnName);
        Object rowList = mapValuesColIdx.get(lookupValues);
        if (rowList == null) {
            return null;
        }
        int first;
        if (rowList instanceof TIntArrayList) {
            TIntArrayList list = (TIntArrayList) rowList;
            first = list.get(0);
        } else {
            first = (int) rowList;
        }
        OlapScalarEntityFactColumn dataColumn = tableCache.getDataColumn(idx);
        return dataColumn.getValueAsObject(first);
    }

    public Stream<OlapBuilderCacheRowWrapper> stream(OlapBuilderCacheTableWrapper tableWrapper, List<Object> lookupValues) {
        Object rowList = mapValuesColIdx.get(lookupValues);
        return stream(tableWrapper, rowList);
    }

    @NotNull
    Stream<OlapBuilderCacheRowWrapper> stream(OlapBuilderCacheTableWrapper tableWrapper, Object rowList) {
        Iterator<OlapBuilderCacheRowWrapper> iterable = new Iterator<OlapBuilderCacheRowWrapper>() {
            final TIntArrayList list = rowList instanceof TIntArrayList ? (TIntArrayList) rowList : null;
            final int size = list == null ? 1 : list.size();
            int currRowIdx = -1;

            @Override
            public boolean hasNext() {
                return rowList != null && currRowIdx < size && ++currRowIdx < size;
            }

            @Override
            public OlapBuilderCacheRowWrapper next() {
                Integer rowIdx;
                if (list == null) {
                    rowIdx = (int) rowList;
                } else {
                    rowIdx = list.get(currRowIdx);
                }
                return tableWrapper.row(rowIdx);
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterable, 0), false);
    }

    /**
     * An absent key yields a missing-row wrapper instead of null.
     */
    public IOlapCachedTableRow firstMatching(OlapBuilderCacheTableWrapper tableWrapper, List<Object> lookupValues) {
        Object rowList = mapValuesColIdx.get(lookupValues);
        if (rowList == null) {
            return new OlapBuilderCacheMissingRowWrapper(tableWrapper);
        }
        int first;
        if (rowList instanceof TIntArrayList) {
            TIntArrayList list = (TIntArrayList) rowList;
            first = list.get(0);
        } else {
            first = (int) rowList;
        }
        return new OlapBuilderCacheRowWrapper(tableWrapper, first);
    }

    /**
     * Output columns are the group-by columns followed by the aggregation columns. Each index key
     * becomes one output row, in hash-map order rather than table order. The key's i-th value goes
     * to output column i, and aggregationColumns[j] goes to column groupByColumns.length + j. This
     * lines up only when groupByColumns matches this index's column list.
     */
    public IOlapCachedTable groupBy(String[] groupByColumns, String[] aggregationColumns, String[] aggregationTypes) {
        ArrayList<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        ArrayList<OlapScalarEntityFactColumn> values = new ArrayList<>();
        Stream.concat(Arrays.stream(groupByColumns), Arrays.stream(aggregationColumns)).forEach(columnName -> columns.add(tableCache.getExistingColumn(columnName)));
        columns.forEach(column -> values.add(tableCache.createColumn(column)));

        // Group-by values come from the index keys, aggregated values from the rows of each key
        List<OlapAggregationType> aggregations = Arrays.stream(aggregationTypes).map(name -> OlapAggregationType.valueOf(name)).collect(Collectors.toList());
        for (Map.Entry<List<Object>, Object> entry : mapValuesColIdx.entrySet()) {
            for (int i = 0; i < entry.getKey().size(); i++) {
                Object groupByValue = entry.getKey().get(i);
                values.get(i).addNewValue(groupByValue);
            }
            Object rowList = entry.getValue();
            for (int j = 0; j < aggregationColumns.length; j++) {
                Object val = aggregate(rowList, aggregationColumns[j], aggregations.get(j));
                values.get(groupByColumns.length + j).addNewValue(val);
            }
        }

        // The result is a new table cache named after the source table and the grouping columns,
        // wrapped for the public interface.
        OlapBuilderTableCache table = new OlapBuilderTableCache(tableCache.context(), columns, values, tableCache.getTableName() + " - GroupBy on " + Arrays.toString(groupByColumns));
        return new OlapBuilderCacheTableWrapper(table);
    }

    @Nullable
    Object aggregate(@Nullable Object rowList, String aggregationColumn, OlapAggregationType aggregationType) {
        if (rowList == null) {
            return null;
        }
        if (rowList instanceof TIntArrayList) {
            return tableCache.aggregate(aggregationColumn, aggregationType, (TIntArrayList) rowList);
        } else {
            return tableCache.aggregate(aggregationColumn, aggregationType, (int) rowList);
        }
    }

    /**
     * Counts rows as 0 for an absent key, 1 for a single row, or the list's size.
     */
    int count(@Nullable Object rowList) {
        if (rowList == null) {
            return 0;
        }
        if (rowList instanceof TIntArrayList) {
            return ((TIntArrayList) rowList).size();
        } else {
            return 1;
        }
    }

    /**
     * With one column the result has a single array holding every distinct value. With several
     * columns it holds one array per distinct combination. In both cases the order follows the
     * hash map.
     */
    public Object[][] distinct() {
        if (this.colNames.size() == 1) {
            Object[] values = mapValuesColIdx.keySet().stream().map(list -> list.get(0)).collect(Collectors.toList()).toArray();
            return new Object[][]{values};
        } else {
            Object[][] values = mapValuesColIdx.keySet().stream().map(list -> list.toArray(new Object[0])).collect(Collectors.toList()).toArray(new Object[0][]);
            return values;
        }
    }

    @Nullable
    public Object rows(List<Object> values) {
        return mapValuesColIdx.get(values);
    }
}
