package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactExtraComparator;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactByteList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactIntList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactModifiedUtf8StringList;
import rallemex.dorvefen.olap.facts.column.memlist.utf8.OlapFactModifiedUtf8StringPaginatedListHelper;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Strings kept in memory as modified UTF-8 bytes.
 */
public class OlapFactModifiedUtf8StringPaginatedList extends OlapFactPaginatedList implements IOlapFactModifiedUtf8StringList {

    /**
     * All storage and search is delegated. Both underlying lists are in memory with the same bits.
     */
    private final OlapFactModifiedUtf8StringPaginatedListHelper underlying;

    public OlapFactModifiedUtf8StringPaginatedList(int bits) {
        // The helper asks this factory for its position list and byte list.
        this.underlying = new OlapFactModifiedUtf8StringPaginatedListHelper(new OlapFactModifiedUtf8StringPaginatedListHelper.Factory() {
            @Override
            public IOlapFactIntList createInt() {
                return new OlapFactIntPaginatedList(bits);
            }

            @Override
            public IOlapFactByteList createBytes() {
                return new OlapFactBytePaginatedList(bits);
            }
        });
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        underlying.cleanupResources(cleaner);
    }

    @Override
    public int getBufferItemCount() {
        return 0; // undefined...
    }

    @Override
    public int getBufferCount() {
        // Counts the pages of both the position list and the byte list.
        return underlying.getBufferCount();
    }

    @Override
    public long sizeOf() {
        return underlying.sizeOf();
    }

    @Override
    public long sizeOfFiles() {
        // Both underlying lists are created in memory.
        return 0; // no file
    }

    @Override
    public int size() {
        return underlying.size();
    }

    @Override
    @Nullable
    public String getQuick(int rowId) {
        return underlying.getValueAsObject(rowId);
    }

    @Override
    public void setQuick(int rowId, @Nullable String value) {
        // The new bytes are appended; the previous ones stay in the byte list, so repeated sets
        // keep growing it.
        underlying.setValueAsObject(rowId, value);
    }

    @Override
    public synchronized void setNew(int rowId, @Nullable String value) {
        // Rows before rowId are padded with nulls. Nulls take no bytes, and only the set value is
        // appended.
        while (underlying.size() <= rowId) {
            underlying.addNewValue(null);
        }
        underlying.setValueAsObject(rowId, value);
    }

    @Override
    public void add(@Nullable String val) {
        underlying.addNewValue(val);
    }

    @Override
    public void trimToSize() {
        underlying.trimToSize();
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        underlying.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        underlying.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        underlying.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        underlying.aggregateBlock(aggregator, startRowId, block);
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        return underlying.lookup(lookupValue, start);
    }

    @Override
    public byte[] getModifiedUtf8(String value) {
        return underlying.getModifiedUtf8(value);
    }

    @Override
    public int compareToModifiedUtf8(String value, int rowId) {
        return underlying.compareToModifiedUtf8(value, rowId);
    }

    @Override
    public int hashCode(int rowId) {
        return underlying.hashCode(rowId);
    }

    @Override
    @Nullable
    public byte[] getUnderlyingHackValue(int rowId) {
        // Always null for this list.
        return null;
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, String value, @Nullable IOlapFactExtraComparator extraComparator) {
        return underlying.binarySearch(sortList, value, extraComparator);
    }

    @Override
    public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String value) {
        return underlying.binarySearchIgnoreCase(sortList, value);
    }

    @Override
    public boolean equalsIgnoreCase(int rowId, String name) {
        return underlying.equalsIgnoreCase(rowId, name);
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        underlying.save(context, out);
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        underlying.restore(context, in);
    }
}
