package rallemex.dorvefen.olap.facts.column.list;

import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Creates the storage of the fact columns, in memory or in memory-mapped files.
 */
public interface IOlapFactListFactory {

    /**
     * True means the lists are kept on the heap and getMmapDirectory returns null;
     * OlapScalarEntityFactColumn.isInMemory reports this value.
     */
    boolean isInMemory();

    /**
     * The directory of the mapped files, null for in-memory storage.
     */
    @Nullable
    File getMmapDirectory();

    /**
     * Each list is created for one column, which is passed to the factory along with the request.
     */
    IOlapFactBooleanList createBooleanList(OlapScalarEntityFactColumn column);

    IOlapFactIntList createIntList(OlapScalarEntityFactColumn column);

    IOlapFactFloatList createFloatList(OlapScalarEntityFactColumn column);

    IOlapFactDoubleList createDoubleList(OlapScalarEntityFactColumn column);

    IOlapFactDateList createDateList(OlapScalarEntityFactColumn column);

    IOlapFactDateTimeList createDateTimeList(OlapScalarEntityFactColumn column);

    IOlapFactComparableList<Comparable> createComparableList(OlapScalarEntityFactColumn column);

    IOlapFactModifiedUtf8StringList createModifiedUtf8StringList(OlapScalarEntityFactColumn column);
}
