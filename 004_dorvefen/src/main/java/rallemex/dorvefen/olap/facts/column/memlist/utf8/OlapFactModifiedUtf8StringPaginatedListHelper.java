package rallemex.dorvefen.olap.facts.column.memlist.utf8;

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

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Nullable strings stored as modified UTF-8: the bytes of each string (a 4-byte length, then the
 * encoded chars) are appended to a byte list and the int list keeps, per row, where they start (-1
 * for null). A replaced string is appended again; its former bytes are left unused.
 */
public class OlapFactModifiedUtf8StringPaginatedListHelper {

    /**
     * Creates the two underlying lists (in memory or in mapped files).
     */
    public interface Factory {
        IOlapFactIntList createInt();

        IOlapFactByteList createBytes();
    }

    private static final int NULL_POSITION = -1;

    private final IOlapFactIntList positions;
    private final IOlapFactByteList values;

    public OlapFactModifiedUtf8StringPaginatedListHelper(Factory factory) {
        this.positions = factory.createInt();
        this.values = factory.createBytes();
    }

    // encoding

    /**
     * The modified UTF-8 form of the string (as DataOutput.writeUTF, without its length): chars
     * 1..127 on one byte, 0 and up to 2047 on two, the others on three.
     */
    public byte[] getModifiedUtf8(String value) {
        int len = value.length();
        // Counted first so the array is exact, e.g. "aé€" takes 1 + 2 + 3 = 6 bytes.
        int count = 0;
        for (int ii = 0; ii < len; ii++) {
            char c = value.charAt(ii);
            count += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
        }
        byte[] bytes = new byte[count];
        int pos = 0;
        for (int ii = 0; ii < len; ii++) {
            char c = value.charAt(ii);
            // Char 0 falls to the two-byte form (0xC0 0x80), so the encoded bytes never contain a
            // zero byte.
            if (c >= 0x0001 && c <= 0x007F) {
                bytes[pos++] = (byte) c;
            } else if (c <= 0x07FF) {
                bytes[pos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                bytes[pos++] = (byte) (0x80 | (c & 0x3F));
            } else {
                bytes[pos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                bytes[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                bytes[pos++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return bytes;
    }

    private static String decode(byte[] bytes) {
        // Every char takes at least one byte, so bytes.length chars are always enough.
        char[] chars = new char[bytes.length];
        int count = 0;
        int pos = 0;
        while (pos < bytes.length) {
            int b = bytes[pos] & 0xFF;
            // Any lead byte that is neither 0xxxxxxx nor 110xxxxx is read as the start of three
            // bytes.
            if (b < 0x80) {
                chars[count++] = (char) b;
                pos++;
            } else if ((b & 0xE0) == 0xC0) {
                chars[count++] = (char) (((b & 0x1F) << 6) | (bytes[pos + 1] & 0x3F));
                pos += 2;
            } else {
                chars[count++] = (char) (((b & 0x0F) << 12) | ((bytes[pos + 1] & 0x3F) << 6) | (bytes[pos + 2] & 0x3F));
                pos += 3;
            }
        }
        return new String(chars, 0, count);
    }

    // storage

    private int append(@Nullable String value) {
        if (value == null) {
            // A null takes no bytes and is stored as position -1.
            return NULL_POSITION;
        }
        byte[] bytes = getModifiedUtf8(value);
        // The position points at the 4-byte length, not at the chars.
        int position = values.size();
        int len = bytes.length;
        // The length is written big-endian, e.g. 300 becomes 0, 0, 1, 44.
        values.add(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len}, 0, 4);
        values.add(bytes, 0, len);
        return position;
    }

    @Nullable
    private byte[] getBytes(int rowId) {
        int position = positions.getQuick(rowId);
        if (position == NULL_POSITION) {
            return null;
        }
        byte[] lenBytes = new byte[4];
        values.getQuick(lenBytes, 0, position, 4);
        // Rebuilds the big-endian length written by append.
        int len = ((lenBytes[0] & 0xFF) << 24) | ((lenBytes[1] & 0xFF) << 16) | ((lenBytes[2] & 0xFF) << 8) | (lenBytes[3] & 0xFF);
        byte[] bytes = new byte[len];
        values.getQuick(bytes, 0, position + 4, len);
        return bytes;
    }

    public void addNewValue(@Nullable String value) {
        positions.add(append(value));
    }

    public void setValueAsObject(int rowId, @Nullable String value) {
        positions.setQuick(rowId, append(value));
    }

    @Nullable
    public String getValueAsObject(int rowId) {
        byte[] bytes = getBytes(rowId);
        return bytes == null ? null : decode(bytes);
    }

    public int size() {
        return positions.size();
    }

    public int getBufferCount() {
        // Sums the pages of both lists.
        return positions.getBufferCount() + values.getBufferCount();
    }

    public long sizeOf() {
        return positions.sizeOf() + values.sizeOf();
    }

    public long sizeOfFiles() {
        return positions.sizeOfFiles() + values.sizeOfFiles();
    }

    public void trimToSize() {
        positions.trimToSize();
        values.trimToSize();
    }

    public void cleanupResources(OlapFileCleaner cleaner) {
        positions.cleanupResources(cleaner);
        values.cleanupResources(cleaner);
    }

    // aggregation

    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        String value = getValueAsObject(rowId);
        if (value != null) {
            aggregator.aggregateComparable(value);
        }
    }

    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row++) {
            aggregatePoint(aggregator, rowIds[row]);
        }
    }

    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        int end = Math.min(endRowId, size());
        for (int rowId = startRowId; rowId < end; rowId++) {
            aggregatePoint(aggregator, rowId);
        }
    }

    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        for (int ii = 0; ii < 31; ii++) {
            if (((1 << ii) & block) != 0) {
                aggregatePoint(aggregator, startRowId + ii);
            }
        }
    }

    // search

    public int lookup(Comparable lookupValue, int start) {
        // A non-String value gives -1 without scanning.
        if (!(lookupValue instanceof String)) {
            return -1;
        }
        int size = size();
        for (int rowId = Math.max(start, 0); rowId < size; rowId++) {
            if (lookupValue.equals(getValueAsObject(rowId))) {
                return rowId;
            }
        }
        return -1;
    }

    public int compareToModifiedUtf8(String value, int rowId) {
        String rowValue = getValueAsObject(rowId);
        // A null row compares as less than any value, so in a sorted list nulls must come first.
        // String.compareTo orders by UTF-16 char, not by encoded byte.
        return rowValue == null ? 1 : value.compareTo(rowValue);
    }

    public int hashCode(int rowId) {
        String value = getValueAsObject(rowId);
        // A null row hashes to 0.
        return value == null ? 0 : value.hashCode();
    }

    public boolean equalsIgnoreCase(int rowId, String name) {
        String value = getValueAsObject(rowId);
        return value != null && value.equalsIgnoreCase(name);
    }

    /**
     * Position in sortList of the row holding the value (ties broken by the extra comparator), or
     * -(insertion point + 1).
     */
    public int binarySearch(CdPaginatedIntList sortList, String value, @Nullable IOlapFactExtraComparator extraComparator) {
        int low = 0;
        int high = sortList.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int rowId = sortList.get(mid);
            int comp = compareToModifiedUtf8(value, rowId);
            if (comp == 0 && extraComparator != null) {
                // The other columns are compared only when the strings are equal.
                comp = extraComparator.compareOtherColumns(rowId);
            }
            if (comp > 0) {
                low = mid + 1;
            } else if (comp < 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // Not found: e.g. an insertion point of 3 gives -4.
        return -(low + 1);
    }

    public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String value) {
        int low = 0;
        int high = sortList.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            String rowValue = getValueAsObject(sortList.get(mid));
            // Nulls sort first here too, and the order must be the case-insensitive one.
            int comp = rowValue == null ? 1 : value.compareToIgnoreCase(rowValue);
            if (comp > 0) {
                low = mid + 1;
            } else if (comp < 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    // backup

    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Positions, then bytes: restore reads in the same order.
        positions.save(context, out);
        values.save(context, out);
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        positions.restore(context, in);
        values.restore(context, in);
    }
}
