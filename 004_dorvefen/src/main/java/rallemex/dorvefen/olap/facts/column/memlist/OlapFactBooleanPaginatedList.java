/*
 * Stores nullable booleans by delegating every operation to one
 * OlapFactBooleanPaginatedListHelper, built over two long paginated lists with the same bits.
 * Size, emptiness, null checks, lookup, aggregation and backup all come from that helper. Unlike
 * the non-nullable list, it keeps no row count of its own and adds null writes through addNull,
 * setQuickNull and setNewNull.
 */
package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.dorvefen.olap.facts.column.memlist.bool.OlapFactBooleanPaginatedListHelper;

import java.io.IOException;

public class OlapFactBooleanPaginatedList extends OlapFactPaginatedList implements IOlapFactBooleanList {

    /**
     * Shallow size of this class, measured on the first sizeOf call and cached for all instances;
     * -1 means it is not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1L;

    private final OlapFactBooleanPaginatedListHelper underlying;

    public OlapFactBooleanPaginatedList(int bits) {
        this.underlying = new OlapFactBooleanPaginatedListHelper(
            new OlapFactLongPaginatedList(bits),
            new OlapFactLongPaginatedList(bits)
        );
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        this.underlying.cleanupResources(cleaner);
    }

    @Override
    public int getBufferItemCount() {
        // Returns 0 rather than a page size; callers get the page count from getBufferCount
        // instead.
        return 0; // undefined...
    }

    @Override
    public int getBufferCount() {
        // Counts only the pages of the list that the helper returns from getFactsBuffers, not
        // those of the second long list.
        return this.underlying.getFactsBuffers().getBufferCount();
    }

    @Override
    public long sizeOf() {
        long size = (SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (( SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)) ));
        size += this.underlying.sizeOf();
        return size;
    }

    @Override
    public long sizeOfFiles() {
        // All data lives in memory, so no file bytes are reported.
        return 0; // no file
    }

    @Override
    public int size() {
        return this.underlying.size();
    }

    @Override
    public boolean isEmpty() {
        return this.underlying.isEmpty();
    }

    @Override
    public boolean getQuick(int rowId) {
        return this.underlying.getQuick(rowId);
    }

    @Override
    public boolean isNull(int rowId) {
        return this.underlying.isNull(rowId);
    }

    @Override
    public void add(boolean val) {
        this.underlying.add(val);
    }

    @Override
    public void addNull() {
        this.underlying.addNull();
    }

    @Override
    public void setQuick(int rowId, boolean val) {
        this.underlying.setQuick(rowId, val);
    }

    @Override
    public void setQuickNull(int rowId) {
        this.underlying.setQuickNull(rowId);
    }

    @Override
    public void setNewNull(int rowId) {
        this.underlying.setNewNull(rowId);
    }

    @Override
    public void setNew(int rowId, Boolean fact) {
        this.underlying.setNew(rowId, fact);
    }

    @Override
    public void trimToSize() {
        this.underlying.trimToSize();
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        // Point arrays, ranges and blocks reach the helper unchanged, so any page-level fast path
        // lives there.
        this.underlying.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        this.underlying.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        this.underlying.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        this.underlying.aggregateBlock(aggregator, startRowId, block);
    }

    @Override
    public int lookup(Boolean lookupValue, int start) {
        return this.underlying.lookup(lookupValue, start);
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // The backup format belongs entirely to the helper, and restore reads it back through the
        // same helper.
        this.underlying.save(context, out);
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        this.underlying.restore(context, in);
    }
}
