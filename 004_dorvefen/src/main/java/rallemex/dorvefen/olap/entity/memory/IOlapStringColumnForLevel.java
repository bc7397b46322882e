/*
 * Describes a position-indexed column of T values: append with an optional key, read and compare
 * by index ignoring case, binary-search through an index list, trim, and report a long size.
 */
package rallemex.dorvefen.olap.entity.memory;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;

import org.jetbrains.annotations.Nullable;

public interface IOlapStringColumnForLevel<T> {

    int size();

    void addNewValue(@Nullable OlapMemberKey key, T newValue);

    T getValueAsObject(int idx);

    boolean equalsIgnoreCase(int idx, T keyValue);

    void trimToSize();

    int binarySearchIgnoreCase(CdPaginatedIntList columnFastIdx, T keyValue);

    long sizeOf();
}
