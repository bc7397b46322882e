package rallemex.dorvefen.olap.facts.column.list;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactExtraComparator;

import org.jetbrains.annotations.Nullable;

/**
 * Nullable strings stored as modified UTF-8 bytes (the DataOutput.writeUTF encoding).
 */
public interface IOlapFactModifiedUtf8StringList extends IOlapFactList {

    @Nullable
    String getQuick(int rowId);

    void setQuick(int rowId, @Nullable String value);

    void setNew(int rowId, @Nullable String value);

    void add(@Nullable String val);

    int lookup(Comparable lookupValue, int start);

    /**
     * In modified UTF-8 the character U+0000 takes two bytes and each supplementary character six,
     * so byte lengths differ from standard UTF-8.
     */
    byte[] getModifiedUtf8(String value);

    /**
     * Compares the value with the row's string, a null row ranking first.
     */
    int compareToModifiedUtf8(String value, int rowId);

    /**
     * Same as the String hash code of the row's value, 0 for null.
     */
    int hashCode(int rowId);

    /**
     * The raw bytes of the row when the list can give them without a copy, null otherwise.
     */
    @Nullable
    byte[] getUnderlyingHackValue(int rowId);

    int binarySearch(CdPaginatedIntList sortList, String value, @Nullable IOlapFactExtraComparator extraComparator);

    int binarySearchIgnoreCase(CdPaginatedIntList sortList, String value);

    boolean equalsIgnoreCase(int rowId, String name);
}
