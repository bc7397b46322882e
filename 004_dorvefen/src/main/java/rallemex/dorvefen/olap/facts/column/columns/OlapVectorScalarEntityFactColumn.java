/*
 * Stores a fact column whose cells are vectors of comparable values (CdComparableArray) rather
 * than single scalars. Storage, null checks, size accounting, the four aggregation entry points
 * and backup all pass to one FACTS list, which the subclass builds in createFacts. Values enter
 * only through addNewNullFact and addNewNonNullFact, while setValueAt, lookup and binarySearch
 * throw. Only SUM and AVG_LEAVES aggregation are served, both by the double-vector sum aggregator,
 * and drillthrough reuses the SUM path on a single row.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.collection.CdComparableArray;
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
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumDoubleVectorAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactVectorList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapVectorScalarEntityFactColumn<FACTS extends IOlapFactVectorList, T> extends OlapScalarEntityFactColumn<T> {

    /**
     * Holds every cell of the column. It is assigned once in the constructor and never replaced,
     * so all reads, writes and aggregations see the same list.
     */
    private final FACTS facts;

    protected OlapVectorScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);
        // createFacts is called during this constructor, before the subclass's own field
        // initializers run, so an override must build the list from listFactory and not from its
        // own instance fields.
        facts = this.createFacts(listFactory);
    }

    protected abstract FACTS createFacts(IOlapFactListFactory listFactory);

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        facts.cleanupResources(cleaner);
    }

    @Override
    public void trimToSize() {
        facts.trimToSize();
    }

    @Override
    public int size() {
        return facts.size();
    }

    @Override public long sizeOf() {
        return facts.sizeOf();
    }
    @Override public long sizeOfFiles() {
        return facts.sizeOfFiles();
    }

    // ignore
    @Override
    public int getSortOrder() {
        return 0;
    }

    // ignore
    @Override
    public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim) {
        return false;
    }

    @Override
    public final void setValueAt(int rowId, Object value, OlapFactRowAggregationType factRowAggregationType) {
        // Always throws, so a row of this column cannot take an in-place aggregated value. The
        // error carries the friendly type name and the column id.
        throw new CdRuntimeException(null, new OlapError(OlapErrorCode.NO_AGGREGATION_FOR_COLUMN_TYPE, this.getFriendlyTypeName(), this.id.toStringForError()));
    }

    @Nullable
    @Override
    public Comparable getValueAsObject(int rowId) {
        return facts.getComparable(rowId);
    }

    @Override
    public boolean isNullFact(int rowId) {
        return facts.isNull(rowId);
    }

    @Override
    protected void addNewNullFact() {
        // A null cell is stored as a null entry in the vector list, and isNullFact later reports
        // it for that row.
        facts.add(null);
    }

    @Override
    protected void addNewNonNullFact(Object value) {
        // A non-null value must be a CdComparableArray; any other type fails here with a
        // ClassCastException before the list is touched.
        CdComparableArray values = (CdComparableArray) value;
        facts.add(values);
    }

    // ignore
    @Override
    public int lookup(Comparable lookupValue, int start) {
        throw new RuntimeException("internal error: inconsistent lookup method usage");
    }

    // ignore
    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator) {
        throw new RuntimeException("internal error: inconsistent search method usage");
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        // Drillthrough of one row: a SUM aggregator is fed only that row, so the scalar entity it
        // returns reflects that row's vector alone.
        Aggregator aggregator = this.createAggregator(OlapAggregationType.SUM);
        this.aggregatePoint(aggregator, rowId);
        return aggregator.asScalarEntity();
    }

    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType) {
        switch (aggregationType) {
            case SUM: {
                // SUM and AVG_LEAVES share one aggregator class, and the constructor flag is true
                // only for AVG_LEAVES.
                return new OlapFactColumnSumDoubleVectorAggregator(false);
            }
            case AVG_LEAVES: {
                return new OlapFactColumnSumDoubleVectorAggregator(true);
            }
            default: {
                // Every other aggregation type goes to onAggregationTypeNotSupported, and whatever
                // that call returns is returned unchanged.
                return this.onAggregationTypeNotSupported(aggregationType);
            }
        }
    }

    @Override
    public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId) {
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
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Only the facts list is written, so doRestore must read back the same stream through
        // facts.restore.
        this.facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        this.facts.restore(context, in);
    }
}
