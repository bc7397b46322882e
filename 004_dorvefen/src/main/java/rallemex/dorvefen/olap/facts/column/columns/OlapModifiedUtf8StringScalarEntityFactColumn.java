package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.memory.IOlapStringColumnForLevel;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnGenericAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactModifiedUtf8StringList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * String column kept as modified UTF-8 bytes (about half the memory of Java strings for Latin
 * text); also the member names column of the levels.
 */
public class OlapModifiedUtf8StringScalarEntityFactColumn extends OlapScalarEntityFactColumn<String>
        implements IOlapStringColumnForLevel<String> {

    private final IOlapFactModifiedUtf8StringList facts;

    public OlapModifiedUtf8StringScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
        // facts is assigned only after super(...) returns, so it is still null while the
        // superclass constructor runs.
        this.facts = listFactory.createModifiedUtf8StringList(this);
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public String getFriendlyTypeName() {
        return "string";
    }

    @Override
    public int size() {
        return facts.size();
    }

    @Override
    public void addNewValue(@Nullable OlapMemberKey key, String newValue) {
        // The member key is not stored here. Only the name goes into the column.
        addNewValue(newValue);
    }

    @Override
    @Nullable
    public String getValueAsObject(int rowId) {
        return facts.getQuick(rowId);
    }

    @Override
    public boolean isNullFact(int rowId) {
        // A null fact is a row added without a value or a null written back.
        return facts.getQuick(rowId) == null;
    }

    @Override
    public boolean equalsIgnoreCase(int rowId, String keyValue) {
        return facts.equalsIgnoreCase(rowId, keyValue);
    }

    @Override
    public int binarySearchIgnoreCase(CdPaginatedIntList columnFastIdx, String keyValue) {
        return facts.binarySearchIgnoreCase(columnFastIdx, keyValue);
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        String value = facts.getQuick(rowId);
        return value == null ? OlapEmptyEntity.INSTANCE : new OlapStringEntity(value);
    }

    @Override
    protected void addNewNullFact() {
        // A null still takes its row, so the row ids of later facts stay aligned.
        facts.add(null);
    }

    @Override
    protected void addNewNonNullFact(String value) {
        facts.add(value);
    }

    @Override
    public void setValueAt(int rowId, @Nullable String value, OlapFactRowAggregationType factRowAggregationType) {
        // Strings can only be replaced; they have no merge rule.
        if (factRowAggregationType == OlapFactRowAggregationType.UPDATE_ON_CELL) {
            if (value == null) {
                // A column that had no nulls can gain one here, so it is flagged before the write.
                setHasNulls();
            }
            facts.setQuick(rowId, value);
        } else {
            // Every aggregation type other than UPDATE_ON_CELL fails, with the column named in the
            // error.
            throw new CdRuntimeException(null, new OlapError(OlapErrorCode.NO_AGGREGATION_FOR_COLUMN_TYPE,
                    getFriendlyTypeName(), id.toStringForError()));
        }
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
    public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim) {
        // Any optimisation other than NONE turns a string column into a distinct-count column.
        return distinctCountOptim != DistinctCountOptimType.NONE;
    }

    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType) {
        // Vector types keep the strings themselves. Every other type, distinct count included,
        // goes through entity aggregation with no measure.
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
    public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId) {
        // Range, block and point aggregation are done by the list, which feeds the aggregator row
        // by row.
        facts.aggregateRange(aggregator, startRowId, endRowId);
    }

    @Override
    public void aggregateBlock(Aggregator aggregator, int startRowId, int block) {
        facts.aggregateBlock(aggregator, startRowId, block);
    }

    @Override
    public void aggregatePoint(Aggregator aggregator, int rowId) {
        facts.aggregatePoint(aggregator, rowId);
    }

    @Override
    public void aggregatePoints(Aggregator aggregator, int[] rowIds, int len) {
        facts.aggregatePoints(aggregator, rowIds, len);
    }

    @Override
    public int lookup(Comparable lookupValue, int start) {
        return facts.lookup(lookupValue, start);
    }

    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        // Only a String key can match rows of this column.
        if (compKey instanceof String) {
            return facts.binarySearch(sortList, (String) compKey, extraComparator);
        }
        // Not a string: not in the range of the -(insertionPoint + 1) misses.
        return Integer.MIN_VALUE;
    }

    @Override
    public int compareToValueForCompare(@Nullable Object value, int rowId) {
        if (value instanceof String) {
            // Strings are compared against the stored modified UTF-8 form of the row. Any other
            // value takes the superclass rule.
            return facts.compareToModifiedUtf8((String) value, rowId);
        }
        return super.compareToValueForCompare(value, rowId);
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Only the list is written, so restore must read back exactly what save writes.
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Restores into the list created by the constructor, which must be empty and of the same
        // kind.
        facts.restore(context, in);
    }
}
