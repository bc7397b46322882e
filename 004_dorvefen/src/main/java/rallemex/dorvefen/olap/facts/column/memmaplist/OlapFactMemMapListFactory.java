package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.fs.CdVFileSystem;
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
import rallemex.dorvefen.olap.facts.column.memlist.OlapFactPaginatedListFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Numeric and string facts in memory-mapped files of the schema directory; booleans, dates and
 * other objects stay in memory (fallback factory).
 */
public class OlapFactMemMapListFactory implements IOlapFactListFactory {

    private final OlapFactPaginatedListFactory fallback;
    private final int fileBits;
    private final int bufferBits;
    private final File mmapDirectory;
    /**
     * Atomic, so lists created concurrently get distinct names m0, m1 and so on, and so distinct
     * files.
     */
    private final AtomicLong nextListId = new AtomicLong();

    public OlapFactMemMapListFactory(CdVFileSystem vfs, OlapFactPaginatedListFactory fallback, int fileBits, int bufferBits, File mmapDirectory) {
        this.fallback = fallback;
        this.fileBits = fileBits;
        this.bufferBits = bufferBits;
        this.mmapDirectory = mmapDirectory;
    }

    private OlapFactMemMapListConfiguration createConfiguration() {
        // Each list gets a fresh name, so no two lists share a file.
        return new OlapFactMemMapListConfiguration(mmapDirectory, "m" + nextListId.getAndIncrement(), fileBits, bufferBits);
    }

    @Override
    public boolean isInMemory() {
        return false;
    }

    @Override
    public File getMmapDirectory() {
        return mmapDirectory;
    }

    @Override
    public IOlapFactBooleanList createBooleanList(OlapScalarEntityFactColumn column) {
        // Booleans, dates, date-times and other comparables use the paginated in-memory lists of
        // the fallback.
        return fallback.createBooleanList(column);
    }

    @Override
    public IOlapFactIntList createIntList(OlapScalarEntityFactColumn column) {
        return OlapFactIntMemMapList.create(createConfiguration());
    }

    @Override
    public IOlapFactFloatList createFloatList(OlapScalarEntityFactColumn column) {
        return OlapFactFloatMemMapList.create(createConfiguration());
    }

    @Override
    public IOlapFactDoubleList createDoubleList(OlapScalarEntityFactColumn column) {
        return OlapFactDoubleMemMapList.create(createConfiguration());
    }

    @Override
    public IOlapFactDateList createDateList(OlapScalarEntityFactColumn column) {
        return fallback.createDateList(column);
    }

    @Override
    public IOlapFactDateTimeList createDateTimeList(OlapScalarEntityFactColumn column) {
        return fallback.createDateTimeList(column);
    }

    @Override
    public IOlapFactComparableList<Comparable> createComparableList(OlapScalarEntityFactColumn column) {
        return fallback.createComparableList(column);
    }

    @Override
    public IOlapFactModifiedUtf8StringList createModifiedUtf8StringList(OlapScalarEntityFactColumn column) {
        return new OlapFactModifiedUtf8StringMemMapList(createConfiguration());
    }
}
