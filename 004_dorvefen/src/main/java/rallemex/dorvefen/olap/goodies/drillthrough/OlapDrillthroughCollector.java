package rallemex.dorvefen.olap.goodies.drillthrough;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

/**
 * Collects the fact rows aggregated while a cell is evaluated for a DRILLTHROUGH: the row ids of
 * each partition, up to maxRows of them; all the rows are counted.
 */
public class OlapDrillthroughCollector {

    private final int maxRows;
    /**
     * Linked maps keep the partitions in the order they were first seen.
     */
    private final Map<IOlapFactPartitionForDrillthrough, TIntArrayList> rows = new LinkedHashMap<>();
    private final Map<IOlapFactPartitionForDrillthrough, TIntHashSet> seenRows = new LinkedHashMap<>();
    private final List<OlapScalarEntityFactColumn> columns = new ArrayList<>();
    private final Map<IOlapFactPartitionForDrillthrough, List<OlapScalarEntityFactColumn>> partitionColumns = new LinkedHashMap<>();
    private int collectedRowsCount;
    private long rowsCount;

    /**
     * A negative maxRows keeps every row; zero keeps none and only counts them.
     */
    public OlapDrillthroughCollector(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * endRowId is exclusive: rows startRowId to endRowId - 1, none if startRowId is not below
     * endRowId. The lock on this collector also covers collect and onColumn.
     */
    public synchronized void collectRange(GFContext context, IOlapFactPartitionForDrillthrough partition, OlapScalarEntityFactColumn column,
                                          int startRowId, int endRowId) {
        onColumn(partition, column);
        for (int rowId = startRowId; rowId < endRowId; rowId++) {
            collect(partition, rowId);
        }
    }

    public synchronized void collectBlock(GFContext context, IOlapFactPartitionForDrillthrough partition, OlapScalarEntityFactColumn column,
                                          int blockStartRowId, int block) {
        onColumn(partition, column);
        // Each set bit ii of block stands for row blockStartRowId + ii; e.g. block 5 (bits 0 and
        // 2) at start 64 collects rows 64 and 66.
        for (int ii = 0; ii < 31; ii++) {
            if ((block & (1 << ii)) != 0) {
                collect(partition, blockStartRowId + ii);
            }
        }
    }

    private void onColumn(IOlapFactPartitionForDrillthrough partition, OlapScalarEntityFactColumn column) {
        // Each column is recorded once overall and once per partition, in first-seen order; the
        // contains checks are linear in the number of columns.
        if (!columns.contains(column)) {
            columns.add(column);
        }
        final List<OlapScalarEntityFactColumn> ofPartition = partitionColumns.computeIfAbsent(partition, p -> new ArrayList<>());
        if (!ofPartition.contains(column)) {
            ofPartition.add(column);
        }
    }

    /**
     * A row aggregated for several measures (or cells) is reported once.
     */
    private void collect(IOlapFactPartitionForDrillthrough partition, int rowId) {
        // Duplicates are dropped before counting, so rowsCount counts distinct rows per partition,
        // even past the cap.
        if (!seenRows.computeIfAbsent(partition, p -> new TIntHashSet()).add(rowId)) {
            return;
        }
        rowsCount++;
        // Rows past maxRows are still counted above but not kept here.
        if (maxRows < 0 || collectedRowsCount < maxRows) {
            rows.computeIfAbsent(partition, p -> new TIntArrayList()).add(rowId);
            collectedRowsCount++;
        }
    }

    /**
     * The rows collected, per partition.
     */
    public synchronized Map<IOlapFactPartitionForDrillthrough, TIntArrayList> getRows() {
        // The map itself is returned, not a copy, so later collects change it.
        return rows;
    }

    /**
     * The measure columns the rows were aggregated from.
     */
    public synchronized List<OlapScalarEntityFactColumn> getColumns() {
        return columns;
    }

    /**
     * The measure columns the rows of the partition were aggregated from.
     */
    public synchronized List<OlapScalarEntityFactColumn> getColumns(IOlapFactPartitionForDrillthrough partition) {
        // An unknown partition gives an empty, unmodifiable list.
        return partitionColumns.getOrDefault(partition, List.of());
    }

    public synchronized long getRowsCount() {
        return rowsCount;
    }
}
