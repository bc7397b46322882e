package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactComparableList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactDateList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactDateTimeList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactFloatList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactIntList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactModifiedUtf8StringList;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Fact lists in memory, in pages of 2^bits values.
 */
public class OlapFactPaginatedListFactory implements IOlapFactListFactory {

    /**
     * Every list gets the same bits, so pages hold 2^bits items, e.g. bits 16 gives 65536.
     */
    private final int bits;

    public OlapFactPaginatedListFactory(int bits) {
        this.bits = bits;
    }

    @Override
    public boolean isInMemory() {
        return true;
    }

    @Override
    @Nullable
    public File getMmapDirectory() {
        // null: these lists have no mapped files and so no directory.
        return null;
    }

    @Override
    public IOlapFactBooleanList createBooleanList(OlapScalarEntityFactColumn column) {
        // The column is not used here; each list depends only on bits.
        return new OlapFactBooleanPaginatedList(bits);
    }

    @Override
    public IOlapFactIntList createIntList(OlapScalarEntityFactColumn column) {
        return new OlapFactIntPaginatedList(bits);
    }

    @Override
    public IOlapFactFloatList createFloatList(OlapScalarEntityFactColumn column) {
        return new OlapFactFloatPaginatedList(bits);
    }

    @Override
    public IOlapFactDoubleList createDoubleList(OlapScalarEntityFactColumn column) {
        return new OlapFactDoublePaginatedList(bits);
    }

    @Override
    public IOlapFactDateList createDateList(OlapScalarEntityFactColumn column) {
        return new OlapFactDatePaginatedList(bits);
    }

    @Override
    public IOlapFactDateTimeList createDateTimeList(OlapScalarEntityFactColumn column) {
        return new OlapFactDateTimePaginatedList(bits);
    }

    /**
     * Values are kept as Comparable objects, in pages of the same size.
     */
    @Override
    public IOlapFactComparableList<Comparable> createComparableList(OlapScalarEntityFactColumn column) {
        return new OlapFactComparablePaginatedList<>(bits);
    }

    @Override
    public IOlapFactModifiedUtf8StringList createModifiedUtf8StringList(OlapScalarEntityFactColumn column) {
        return new OlapFactModifiedUtf8StringPaginatedList(bits);
    }
}
