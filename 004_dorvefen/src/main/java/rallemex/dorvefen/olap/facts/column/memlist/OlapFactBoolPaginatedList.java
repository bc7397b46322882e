/*
 * Stores non-nullable booleans as bits in an OlapFactLongPaginatedList, read and written through
 * the static helpers of OlapFactBooleanPaginatedListHelper. The row count is kept in its own size
 * field, and sizeForLong turns a row id into the long count that capacity must reach. A backup
 * writes the row count and then the long list. Restore also accepts the version 0 layout, in which
 * separately stored null flags have their bits cleared from the values.
 */
package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactBoolList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactLongList;
import rallemex.dorvefen.olap.facts.column.memlist.bool.OlapFactBooleanPaginatedListHelper;

import java.io.IOException;

public class OlapFactBoolPaginatedList extends OlapFactPaginatedList implements IOlapFactBoolList {

    /**
     * Shallow size, measured on the first sizeOf call and shared by all instances; -1 means it is
     * not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1L;

    private final OlapFactLongPaginatedList underlying;
    /**
     * Row count. add raises it by one, and setNew raises it to rowId + 1 when writing past the
     * end.
     */
    private int size;

    public OlapFactBoolPaginatedList(int bits) {
        this.underlying = new OlapFactLongPaginatedList(bits);
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        this.underlying.cleanupResources(cleaner);
    }

    @Override
    public int getBufferItemCount() {
        return 0; // undefined...
    }

    @Override
    public int getBufferCount() {
        return this.underlying.getBufferCount();
    }

    @Override
    public long sizeOf() {
        long size = (SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (( SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)) ));
        size += this.underlying.sizeOf();
        return size;
    }

    @Override
    public long sizeOfFiles() {
        return 0; // no file
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean isEmpty() {
        return this.underlying.isEmpty();
    }

    @Override
    public boolean getQuick(int rowId) {
        return OlapFactBooleanPaginatedListHelper.get(this.underlying, rowId);
    }

    public void setNew(int rowId, Boolean val) {
        // A write past the end extends size to rowId + 1, so skipped rows in between count toward
        // size too.
        this.size = Math.max(rowId + 1, this.size);
        this.ensureCapacity(rowId);
        OlapFactBooleanPaginatedListHelper.set(this.underlying, rowId, val);
    }

    @Override
    public void add(boolean val) {
        // The current size is the index of the new bit, so size is bumped only after the helper
        // has written it.
        OlapFactBooleanPaginatedListHelper.add(this.underlying, val, this.size);
        this.size ++;
    }

    @Override
    public void setQuick(int rowId, boolean val) {
        // Neither capacity nor size changes here, so rowId must already lie inside the allocated
        // longs.
        this.set(rowId, val);
    }

    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, boolean fact) {
        this.size = Math.max(rowId + 1, this.size);
        this.ensureCapacity(rowId);
        this.set(rowId, fact);
    }

    private void ensureCapacity(int rowId) {
        // Capacity is requested in longs, not rows, and sizeForLong converts the row id to that
        // count.
        this.underlying.ensureCapacity(OlapFactBooleanPaginatedListHelper.sizeForLong(rowId));
    }

    private void set(int rowId, boolean val) {
        OlapFactBooleanPaginatedListHelper.set(this.underlying, rowId, val);
    }

    @Override
    public void trimToSize() {
        this.underlying.trimToSize();
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row ++) {
            this.aggregatePoint(aggregator, rowIds[row]);
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        // Each row is wrapped as an OlapBooleanEntity and aggregated on its own; no per-page fast
        // path exists in this class.
        aggregator.aggregate(OlapBooleanEntity.value(this.getQuick(rowId)));
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        for (int ii = startRowId; ii < endRowId; ii ++) {
            this.aggregatePoint(aggregator, ii);
        }
    }

    @Override
    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        // Only bits 0 to 30 are read, so bit 31 of block never selects a row.
        for (int ii = 0; ii < 31; ii ++) {
            boolean isSet = ((1 << ii) & block) != 0;
            if (isSet) {
                this.aggregatePoint(aggregator, startRowId + ii);
            }
        }
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // The row count is written before the long list, and restore reads them back in that
        // order.
        out.writeInt(this.size);
        this.underlying.save(context, out);
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        this.size = in.readInt();
        // A version 0 backup holds a null-flag long list before the values. The flags are read
        // into a scratch list with the same bits, and the early return keeps the values from being
        // read twice.
        if (context.isVersion0()) {
            IOlapFactLongList nullValues = new OlapFactLongPaginatedList(this.underlying.bits);
            restoreForVersion0(context, in, nullValues, this.underlying);
            return;
        }
        this.underlying.restore(context, in);
    }

    // version 0 layout: separate null flags and values
    public static void restoreForVersion0(N_RestoreContext context, S_BackupInputStream in, IOlapFactLongList nullValues, IOlapFactLongList values) throws IOException {
        // Null flags are read first and values second, and both lists must end with the same size,
        // or the backup is rejected.
        nullValues.restore(context, in);
        values.restore(context, in);
        int nullValuesS = nullValues.size();
        int valuesS = values.size();
        if (nullValuesS != valuesS) {
            throw new RuntimeException("internal error: inconsistent backup [" + nullValuesS + "][" + valuesS + "]");
        }
        applyNulls(values, nullValues);
    }

    public static void applyNulls(IOlapFactLongList values, IOlapFactLongList nullValues) {
        int size = nullValues.size();
        for (int ii = 0; ii < size; ii ++) {
            long nullValue = nullValues.getQuick(ii);
            if (nullValue != 0) {
                // clear the bits of null values
                long value = values.getQuick(ii);
                // Example: a value of 0b1011 with null flags 0b0010 becomes 0b1001, so a row that
                // was null now reads as false.
                value &= ~nullValue;
                values.setQuick(ii, value);
            }
        }
    }
}
