/*
 * Stores one nullable Comparable fact per row in a list that the subclass creates, and sends
 * storage, sizing, cleanup, lookup and aggregation calls to that list. The constructor calls the
 * abstract createFactPaginatedList, and the date subclasses then cast the returned list to their
 * own list type. Null rows are stored as real null entries, not as a marker value. setValueAt
 * accepts only cell updates, and block aggregation reads the bit mask itself, one row at a time.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnGenericAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactComparableList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public abstract class OlapComparableScalarEntityFactColumn<T extends Comparable> extends OlapScalarEntityFactColumn<T>
{
    /**
     * Holds every row's value, with null for null rows; the date subclasses cast this same list to
     * reach save and restore.
     */
    protected final IOlapFactComparableList facts;

    protected OlapComparableScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        // createFactPaginatedList runs here, before any subclass field initialisers, so an
        // implementation can rely only on the factory and on this as a reference.
        this.facts = createFactPaginatedList(listFactory);
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "object";
    }

    @Override
    public long sizeOf()
    {
        return facts.sizeOf();
    }

    @Override
    public long sizeOfFiles()
    {
        return facts.sizeOfFiles();
    }

    protected abstract IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory);

    @Override
    public int size()
    {
        return facts.size();
    }

    @Override
    public boolean isNullFact(int rowId)
    {
        // A row is null exactly when its list entry is null; getRawFact and getValueAsObject read
        // the same entry.
        return getRawFact(rowId) == null;
    }

    @Override
    @Nullable
    public Comparable getValueAsObject(int rowId)
    {
        return facts.getQuick(rowId);
    }

    @Nullable
    public Comparable getRawFact(int rowId)
    {
        return facts.getQuick(rowId);
    }

    @Override
    protected void addNewNullFact()
    {
        facts.add(null);
    }

    @Override
    protected void addNewNonNullFact(T value)
    {
        facts.add(value);
    }

    @Override
    public void setValueAt(int rowId, @Nullable T value, OlapFactRowAggregationType factRowAggregationType)
    {
        // Only UPDATE_ON_CELL is handled, as a plain overwrite; any other row aggregation type
        // throws NO_AGGREGATION_FOR_COLUMN_TYPE, naming the column's Java type and id.
        if (factRowAggregationType == OlapFactRowAggregationType.UPDATE_ON_CELL) {
            if (value == null) {
                // Flags the column as holding nulls before the null is written.
                setHasNulls();
            }
            facts.setQuick(rowId, value);
        } else {
            throw new CdRuntimeException(null, new OlapError(OlapErrorCode.NO_AGGREGATION_FOR_COLUMN_TYPE,
                    getColumnType().getSimpleName(), id.toStringForError()));
        }
    }

    protected abstract Class<T> getColumnType();

    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType)
    {
        // The three vector types get comparable-specific aggregators; every other type falls to
        // the generic aggregator, built with a null first argument.
        switch (aggregationType) {
        case VECTOR:
            return new OlapFactVectorComparableAggregator();
        case VECTOR_SORTED:
            return new OlapFactVectorSortedComparableAggregator();
        case VECTOR_UNIQUE:
            return new OlapFactVectorUniqueComparableAggregator();
        default:
            return new OlapFactColumnGenericAggregator(null, aggregationType);
        }
    }

    @Override
    public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId)
    {
        facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregateBlock(Aggregator aggregator, int startRowId, int block)
    {
        // Bit i of the block stands for row startRowId + i, and only bits 0 to 30 are read; for
        // example, a block of 0b101 aggregates rows startRowId and startRowId + 2.
        for (int ii=0; ii<31; ii++) {
            boolean isSet = ((1 << ii) & block) != 0;
            if (isSet) {
                facts.aggregatePoint(aggregator, startRowId + ii);
            }
        }
    }

    @Override
    public void aggregatePoint(Aggregator aggregator, int rowId)
    {
        facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(Aggregator aggregator, int rowIds[], int len)
    {
        facts.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim)
    {
        // Any optimisation setting other than NONE makes this column take the distinct-count
        // transform.
        return distinctCountOptim != DistinctCountOptimType.NONE;
    }

    @Override
    public void trimToSize()
    {
        facts.trimToSize();
    }

    @Override
    public int lookup(Comparable lookupValue, int start)
    {
        return facts.lookup(lookupValue, start);
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator)
    {
        // Written exactly as Arrays.binarySearch() with a callback to java.lang.Comparable::compareTo()
        int low = 0;
        // Searches positions of sortList, which maps a sorted position to a row id; the method
        // returns that position, not the row id.
        int high = sortList.size() - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint right even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int misKeySortedIdx = sortList.get(mid);
            Comparable midVal = getValueAsObject(misKeySortedIdx);
            // midVal is null for a null row. On a tie, extraComparator compares the remaining sort
            // columns, so a multi-column order narrows to one position.
            int comp = compKey.compareTo(midVal);
            if (comp == 0 && extraComparator != null) {
                comp = extraComparator.compareOtherColumns(misKeySortedIdx);
            }
            if (comp > 0)
                low = mid + 1;
            else if (comp < 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        // A miss returns -(insertion point + 1), which is always negative; for example, a key
        // above all 3 entries ends with low = 3 and returns -4.
        return -(low + 1);  // key not found.
    }
}
