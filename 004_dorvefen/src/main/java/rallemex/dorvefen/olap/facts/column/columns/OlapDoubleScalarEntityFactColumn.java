/*
 * Stores one primitive double per row, with negative infinity kept as the null marker so that no
 * boxed values are held. The add, set and aggregate paths convert Number input with doubleValue
 * and reject a real value equal to the marker, while reads turn the marker back into null. Range,
 * block, point and multi-point aggregation go entirely to the list, and createAggregator supplies
 * double-specific aggregators for sum, min, max, average, distinct count, sum of squares, vectors
 * and count. A second constructor wraps a given list with another column's identity, and
 * copyForWriteBack rebuilds an independent column row by row.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnAvgLeavesAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnCountExAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnDistinctCountDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnMaxDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnMinDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumSquareDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorSortedAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorUniqueAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapDoubleScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn
        implements OlapDoubleWritableFactColumn
{
    /**
     * Negative infinity marks a null row, so a real negative-infinity input cannot be stored and
     * raises FACTS_ADDING_NULL_MARKER instead.
     */
    public static final double NULL_MARKER = Double.NEGATIVE_INFINITY;

    /**
     * One primitive value per row, with null rows holding NULL_MARKER.
     */
    private final IOlapFactDoubleList facts;

    public OlapDoubleScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id,
            OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        this.facts = listFactory.createDoubleList(this);
    }

    /**
     * Takes the list factory, id and fact data type from the given column, and uses the supplied
     * list as it is rather than creating a new one.
     */
    protected OlapDoubleScalarEntityFactColumn(OlapRawTypeScalarEntityFactColumn column, IOlapFactDoubleList facts)
    {
        super(column.listFactory, column.id, column.factDataType);
        this.facts = facts;
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "double";
    }

    @Override
    public int size()
    {
        return facts.size();
    }

    @Override
    @Nullable
    public Comparable getValueAsObject(int rowId)
    {
        // The marker comes back as null; any other value is boxed as a Double.
        double value = facts.getQuick(rowId);
        if (Double.NEGATIVE_INFINITY == value) {
            return null;
        }
        return value;
    }

    @Override
    public boolean isNullFact(int rowId)
    {
        return Double.NEGATIVE_INFINITY == facts.getQuick(rowId);
    }

    /**
     * Returns the raw double, marker included, so a caller must check isNullFact first, as
     * getValuedForDrillthrough does.
     */
    public double getRawFact(int rowId)
    {
        return facts.getQuick(rowId);
    }

    @Override
    public void setQuickRawFact(int rowId, double value)
    {
        // Writes straight to the list, skipping both the marker check and the setHasNulls call
        // that setRawFact makes.
        facts.setQuick(rowId, value);
    }

    @Override
    public OlapDoubleScalarEntityFactColumn copyForWriteBack()
    {
        OlapDoubleScalarEntityFactColumn copy = new OlapDoubleScalarEntityFactColumn(listFactory, id, factDataType);
        // Each row is re-added from its boxed value or null, so the copy fills a new list from the
        // factory instead of sharing this one.
        for (int rowId = 0; rowId < size(); rowId++) {
            copy.addNewValue(getValueAsObject(rowId));
        }
        return copy;
    }

    @Override
    protected void addNewNullFact()
    {
        // Null rows are appended as the marker, with no setHasNulls call on this path.
        facts.add(Double.NEGATIVE_INFINITY);
    }

    @Override
    protected void addNewNonNullFact(Object value)
    {
        // Input must be a Number; any other type fails the cast with ClassCastException.
        Number fact = (Number) value;
        double val = fact.doubleValue();
        assertNotNullMarker(val);
        facts.add(val);
    }

    @Override
    protected void setRawFact(int rowId, @Nullable Object value)
    {
        if (value != null) {
            Number fact = (Number) value;
            double val = fact.doubleValue();
            assertNotNullMarker(val);
            facts.setQuick(rowId, val);
        } else {
            // Flags the column as holding nulls before writing the marker.
            setHasNulls();
            facts.setQuick(rowId, Double.NEGATIVE_INFINITY);
        }
    }

    @Override
    protected void doAggregateFact(int rowId, Object value)
    {
        Number fact = (Number) value;
        double val = fact.doubleValue();
        assertNotNullMarker(val);
        // The new value is added to the row's current value; a row holding the marker stays at
        // negative infinity when a finite value is added, so it remains null.
        facts.setQuick(rowId, val + facts.getQuick(rowId));
    }

    @Override
    public void trimToSize()
    {
        facts.trimToSize();
    }

    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType)
    {
        // COUNT uses the CountEx aggregator rather than a plain count; every unlisted type goes to
        // onAggregationTypeNotSupported.
        switch (aggregationType) {
        case SUM:
            return OlapFactColumnSumDoubleAggregator.create();
        case MIN:
            return new OlapFactColumnMinDoubleAggregator();
        case MAX:
            return new OlapFactColumnMaxDoubleAggregator();
        case AVG_LEAVES:
            return new OlapFactColumnAvgLeavesAggregator();
        case DISTINCT_COUNT:
            return new OlapFactColumnDistinctCountDoubleAggregator();
        case SUM_SQUARE:
            return new OlapFactColumnSumSquareDoubleAggregator();
        case VECTOR:
            return new OlapFactColumnSumVectorAggregator();
        case VECTOR_SORTED:
            return new OlapFactColumnSumVectorSortedAggregator();
        case VECTOR_UNIQUE:
            return new OlapFactColumnSumVectorUniqueAggregator();
        case COUNT:
            return new OlapFactColumnCountExAggregator();
        default:
            return onAggregationTypeNotSupported(aggregationType);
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
        // Unlike the comparable column, block bits are decoded by the list, not in this class.
        facts.aggregateBlock(aggregator, startRowId, block);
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
    public OlapScalarEntity getValuedForDrillthrough(int rowId)
    {
        // Null rows give the empty entity, so the marker is never wrapped as a number.
        if (isNullFact(rowId)) {
            return OlapEmptyEntity.INSTANCE;
        }

        double rawValue = getRawFact(rowId);
        return new OlapNumericEntity(rawValue);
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

    private void assertNotNullMarker(double val)
    {
        // Exact equality with negative infinity, so NaN and positive infinity pass the check.
        if (val == OlapDoubleScalarEntityFactColumn.NULL_MARKER) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER,
                    id.toStringForError(), OlapDoubleScalarEntityFactColumn.NULL_MARKER);
        }
    }

    @Override
    public int lookup(Comparable lookupValue, int start)
    {
        // Only Double keys are searched; any other type, Integer included, returns -1.
        if (lookupValue instanceof Double) {
            double value = (Double) lookupValue;
            // Looking up negative infinity throws rather than matching null rows.
            assertNotNullMarker(value);
            return facts.lookup(value, start);
        } else {
            return -1;
        }
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator)
    {
        // Same search as the comparable column but on primitive doubles with Double.compare, so
        // null rows holding negative infinity sort lowest, -0.0 sorts below 0.0, and NaN sorts
        // above positive infinity.
        if (compKey instanceof Double) {
            double value = (Double) compKey;
            int low = 0;
            int high = sortList.size() - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.get(mid);
                double midVal = getRawFact(misKeySortedIdx);
                long comp = Double.compare(value, midVal);
                if (comp == 0 && extraComparator != null) {
                    // A tie on this column defers to the other sort columns of the row at
                    // misKeySortedIdx.
                    comp = extraComparator.compareOtherColumns(misKeySortedIdx);
                }
                if (comp > 0)
                    low = mid + 1;
                else if (comp < 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            // A miss returns -(insertion point + 1), as in the comparable column.
            return -(low + 1);  // key not found.
        } else {
            // A key that is not a Double returns Integer.MIN_VALUE without searching.
            return Integer.MIN_VALUE;
        }
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException
    {
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException
    {
        facts.restore(context, in);
    }
}
