/*
 * Stores boolean facts in a list built by the factory and implements the column API over it: reads
 * that handle nulls, appends and in-place writes, merging of repeated facts, range and point
 * aggregation, lookup, binary search over a sorted row-id list, comparison, and backup and
 * restore. Nearly every operation forwards to the list, which owns storage, null marks and file
 * resources. createAggregator returns the generic aggregator for every aggregation type.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnGenericAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapBooleanScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn {

    private final IOlapFactBooleanList facts;

    public OlapBooleanScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
        // The factory is passed this column itself while the column is still being constructed.
        this.facts = listFactory.createBooleanList(this);
    }

    @Override
    public OlapScalarEntityTidyType getTidyEntityType() {
        return OlapScalarEntityTidyType.LOGICAL;
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName() {
        return "boolean";
    }

    @Override
    public int size() {
        return facts.size();
    }

    @Override
    @Nullable
    public Comparable getValueAsObject(int rowId) {
        // Checking hasNulls first lets columns that never stored a null skip the per-row null
        // lookup.
        if (hasNulls() && isNullFact(rowId)) {
            return null;
        }
        return getRawFact(rowId);
    }

    @Override
    public final boolean isNullFact(int rowId) {
        return facts.isNull(rowId);
    }

    /**
     * This method does no null check, so callers must test isNullFact first when nulls matter.
     */
    public boolean getRawFact(int rowId) {
        return facts.getQuick(rowId);
    }

    @Override
    protected void addNewNullFact() {
        facts.addNull();
    }

    @Override
    protected void addNewNonNullFact(Object value) {
        Boolean fact = (Boolean) value;
        facts.add(fact);
    }

    /**
     * Writing a null raises the column-wide hasNulls flag before marking the row; a later non-null
     * write does not clear the flag.
     */
    @Override
    protected void setRawFact(int rowId, @Nullable Object value) {
        if (value != null) {
            Boolean fact = (Boolean) value;
            facts.setQuick(rowId, fact);
        } else {
            setHasNulls();
            facts.setQuickNull(rowId);
        }
    }

    /**
     * A repeated fact is merged with logical AND, so the row stays true only while every value is
     * true; for example, true then false stores false.
     */
    @Override
    protected void doAggregateFact(int rowId, Object value) {
        Boolean fact = (Boolean) value;
        facts.setQuick(rowId, fact & facts.getQuick(rowId));
    }

    @Override
    public OlapScalarEntityFactColumn.Aggregator createAggregator(OlapAggregationType aggregationType) {
        // Every aggregation type goes to the generic aggregator, with null as its first argument.
        return new OlapFactColumnGenericAggregator(null, aggregationType);
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        this.facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        facts.aggregateBlock(aggregator, startRowId, block);
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        facts.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        // Unlike getValueAsObject, this checks the row's null mark without consulting hasNulls
        // first, and maps a null row to the empty entity.
        if (isNullFact(rowId)) {
            return OlapEmptyEntity.INSTANCE;
        }
        boolean rawValue = getRawFact(rowId);
        return OlapBooleanEntity.value(rawValue);
    }

    @Override
    public void trimToSize() {
        facts.trimToSize();
    }

    @Override
    public long sizeOf() {
        return facts.sizeOf();
    }

    @Override
    public long sizeOfFiles() {
        return facts.sizeOfFiles();
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        // Only Boolean keys are searched; any other type returns -1 straight away.
        if (lookupValue instanceof Boolean) {
            return facts.lookup((Boolean) lookupValue, start);
        }
        return -1;
    }

    /**
     * Expects sortList to hold row ids ordered by this column's value, with false before true and
     * ties ordered by extraComparator. Returns the matching position in sortList, -(insertion
     * point + 1) when the key is absent, or Integer.MIN_VALUE for a non-Boolean key.
     */
    @Override
    public  int binarySearch(CdPaginatedIntList sortList, Comparable compKey,
                            @Nullable IOlapFactExtraComparator extraComparator) {
        if (compKey instanceof Boolean) {
            boolean value = (Boolean) compKey;
            int low = 0;
            int high = sortList.size() - 1;
            while (low <= high) {
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                int mid = (low + high) >>> 1;
                int misKeySortedIdx = sortList.get(mid);
                boolean midVal = getRawFact(misKeySortedIdx);
                // Searching for true in rows sorted [false, false, true]: mid = 1 is false, so
                // comp = 1 and low = 2; then mid = 2 is true, so comp = 0 and the method returns
                // 2.
                long comp = value == midVal ? 0 : (value ? 1 : -1);
                if (comp == 0 && extraComparator != null) {
                    comp = extraComparator.compareOtherColumns(misKeySortedIdx);
                }
                if (comp > 0) {
                    low = mid + 1;
                } else if (comp < 0) {
                    high = mid - 1;
                } else {
                    return mid; // key found
                }
            }
            return -(low + 1); // key not found.

        }
        return Integer.MIN_VALUE;
    }

    /**
     * Nulls sort first: a null argument equals a null row and is below any non-null row. The
     * negation turns the row-versus-value comparison into a value-versus-row one; for example,
     * value true against row false gives 1. When the row is non-null, value must be a Boolean or
     * compareTo throws ClassCastException.
     */
    @Override
    public int compareToValueForCompare(Object value, int rowId) {
        Comparable valueAsObject = getValueAsObject(rowId);
        if (value == null) {
            return valueAsObject == null ? 0 : -1;
        }
        return valueAsObject == null ? 1 : -valueAsObject.compareTo(value);
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Saving and restoring are left entirely to the list, so restore reads back exactly the
        // format that save writes.
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        facts.restore(context, in);
    }
}
