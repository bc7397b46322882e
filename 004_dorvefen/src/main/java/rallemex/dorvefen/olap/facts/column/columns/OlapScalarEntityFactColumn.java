package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.collection.CdISortedList;
import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_OlapContext;
import rallemex.dorvefen.cluster.node.facts.N_DistinctCountTransformKind;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.entity.scalar.OlapCellMeasureVectorScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnTableRowNumbersAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * One column of facts (one value per fact row). Rows are appended by addNewValue, updated by
 * setValueAt, and read through aggregators fed by range, 31-bit block or point.
 */
public abstract class OlapScalarEntityFactColumn<T> implements IOlapFactColumn<T> {

    /**
     * Receives the values of the aggregated rows and gives the result as a scalar entity. Each
     * column type feeds the overloads matching its storage: integral values as long, floating
     * values as double and the other values as entities.
     */
    public static abstract class Aggregator {

        /**
         * Called when the rows of another fact page are about to be aggregated.
         */
        public void aggregateFactPage(N_FactPage page) {
            // most aggregators do not care about the page
        }

        /**
         * Integral values are widened to double unless overridden, so longs above 2^53 lose low
         * bits (2^53 + 1 is fed as 2^53).
         */
        public void aggregate(long value) {
            aggregate((double) value);
        }

        /**
         * Each aggregator overrides only the overloads of the column types it accepts; being fed
         * any other kind fails as an internal error.
         */
        public void aggregate(double value) {
            throw new CdRuntimeException("internal error: unsupported double value aggregation [" + getClass().getSimpleName() + "]");
        }

        public void aggregate(OlapScalarEntity value) {
            throw new CdRuntimeException("internal error: unsupported entity aggregation [" + getClass().getSimpleName() + "]");
        }

        /**
         * Values of the comparable columns (dates, strings, longs, arrays); given to
         * aggregate(OlapScalarEntity) as entities unless overridden.
         */
        public void aggregateComparable(Comparable value) {
            // Wrapped as a JAVA_OBJECT entity so an aggregator that only implements
            // aggregate(OlapScalarEntity) also takes comparable values.
            aggregate(OlapBuilderInputType.JAVA_OBJECT.toScalarEntity(value));
        }

        /**
         * The values of one row of a vector column.
         */
        public void aggregateVector(IOlapDoubleValueIterable values) {
            throw new CdRuntimeException("internal error: unsupported vector aggregation [" + getClass().getSimpleName() + "]");
        }

        /**
         * Dates are fed as their long form (see the date lists) when true.
         */
        public boolean useLongInDates() {
            return false;
        }

        public abstract OlapScalarEntity asScalarEntity();
    }

    /**
     * Tells whether at least one row was aggregated; NO_EMPTY and NO_EMPTY_ROWS need nothing
     * else.
     */
    private static final class NoEmptyAggregator extends Aggregator {
        /**
         * Set by any fed value of any kind; aggregateFactPage alone does not set it, so pages
         * without aggregated rows leave it false.
         */
        private boolean hit;

        @Override
        public void aggregate(long value) {
            hit = true;
        }

        @Override
        public void aggregate(double value) {
            hit = true;
        }

        @Override
        public void aggregate(OlapScalarEntity value) {
            hit = true;
        }

        @Override
        public void aggregateComparable(Comparable value) {
            hit = true;
        }

        @Override
        public void aggregateVector(IOlapDoubleValueIterable values) {
            hit = true;
        }

        @Override
        public OlapScalarEntity asScalarEntity() {
            // Passes true only when no value was fed.
            return OlapEmptyEntity.asEmpty(!hit);
        }
    }

    /**
     * One aggregator per column of a measures vector; the result lists the column results in
     * order.
     */
    public static final class MultiColumnAggregator extends Aggregator {
        private final Aggregator[] aggregators;

        /**
         * The array is kept as given: its order is the order of the result values and of the
         * getAggregator indexes.
         */
        MultiColumnAggregator(Aggregator[] aggregators) {
            this.aggregators = aggregators;
        }

        public Aggregator getAggregator(int columnIdx) {
            return aggregators[columnIdx];
        }

        /**
         * Forwarded to every column aggregator so each sees the same page change.
         */
        @Override
        public void aggregateFactPage(N_FactPage page) {
            for (Aggregator aggregator : aggregators) {
                aggregator.aggregateFactPage(page);
            }
        }

        @Override
        public OlapScalarEntity asScalarEntity() {
            // One result per column aggregator, in the order given to the constructor.
            OlapScalarEntity[] values = new OlapScalarEntity[aggregators.length];
            for (int ii = 0; ii < aggregators.length; ii++) {
                values[ii] = aggregators[ii].asScalarEntity();
            }
            return new OlapCellMeasureVectorScalarEntity<>(values);
        }
    }

    protected final IOlapFactListFactory listFactory;
    protected final IOlapFactColumnId id;
    protected final OlapBuilderInputType factDataType;

    /**
     * volatile so a reader on another thread sees the flag once set; it only goes back to false
     * through restore.
     */
    private volatile boolean hasNulls;

    protected OlapScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType) {
        this.listFactory = listFactory;
        this.id = id;
        this.factDataType = factDataType;
    }

    /**
     * The aggregator for one column: the row-level aggregation types are handled here, the value
     * aggregations by the column type.
     */
    public static Aggregator createColumnAggregator(OlapScalarEntityFactColumn column, OlapAggregationType aggregationType) {
        // These four types give the same aggregator whatever the column type; every other type
        // goes to the column, which may refuse it through onAggregationTypeNotSupported.
        switch (aggregationType) {
            case NO_EMPTY:
            case NO_EMPTY_ROWS:
                return new NoEmptyAggregator();
            case TABLE_ROW_NUMBER:
                return new OlapFactColumnTableRowNumbersAggregator();
            case VECTOR_ROW_NUMBER:
                return new OlapFactColumnSumVectorAggregator();
            default:
                return column.createAggregator(aggregationType);
        }
    }

    /**
     * columns and aggregationTypes are paired by index; aggregationTypes must be at least as long
     * as columns, or the loop throws.
     */
    public static Aggregator createColumnAggregator(OlapScalarEntityFactColumn[] columns, OlapAggregationType[] aggregationTypes) {
        Aggregator[] aggregators = new Aggregator[columns.length];
        for (int ii = 0; ii < columns.length; ii++) {
            aggregators[ii] = createColumnAggregator(columns[ii], aggregationTypes[ii]);
        }
        return new MultiColumnAggregator(aggregators);
    }

    public IOlapFactColumnId getId() {
        return id;
    }

    public OlapBuilderInputType getFactDataType() {
        return factDataType;
    }

    public boolean isInMemory() {
        return listFactory.isInMemory();
    }

    public boolean hasNulls() {
        return hasNulls;
    }

    protected void setHasNulls() {
        this.hasNulls = true;
    }

    public OlapScalarEntityTidyType getTidyEntityType() {
        // Every non-numeric input type is reported as character data.
        return factDataType.isNumeric() ? OlapScalarEntityTidyType.NUMERIC : OlapScalarEntityTidyType.CHARACTER;
    }

    /**
     * Sorting rank of the column type among the key columns of a level; dates come after the
     * other types.
     */
    public int getSortOrder() {
        // 0 unless the column type overrides it; a higher rank sorts later.
        return 0;
    }

    public abstract void cleanupResources(OlapFileCleaner cleaner);

    public abstract String getFriendlyTypeName();

    public abstract int size();

    @Nullable
    public abstract Comparable getValueAsObject(int rowId);

    public abstract boolean isNullFact(int rowId);

    public abstract OlapScalarEntity getValuedForDrillthrough(int rowId);

    @Override
    public void addNewValue(@Nullable T value) {
        // Only nulls appended here set hasNulls; a null written through setValueAt does not set it
        // in this class.
        if (value == null) {
            setHasNulls();
            addNewNullFact();
        } else {
            addNewNonNullFact(value);
        }
    }

    protected abstract void addNewNullFact();

    protected abstract void addNewNonNullFact(T value);

    public abstract void setValueAt(int rowId, @Nullable T value, OlapFactRowAggregationType factRowAggregationType);

    public abstract void trimToSize();

    public abstract long sizeOf();

    public abstract long sizeOfFiles();

    public abstract Aggregator createAggregator(OlapAggregationType aggregationType);

    /**
     * Always throws; the return type lets createAggregator end a branch with return
     * onAggregationTypeNotSupported(type).
     */
    protected Aggregator onAggregationTypeNotSupported(OlapAggregationType aggregationType) {
        throw new CdRuntimeException(null, new OlapError(OlapErrorCode.NO_AGGREGATION_FOR_COLUMN_TYPE,
                aggregationType.getFriendlyName() + " (" + getFriendlyTypeName() + ")", id.toStringForError()));
    }

    /**
     * The end row is exclusive.
     */
    public abstract void aggregateRange(Aggregator aggregator, int startRowId, int endRowId);

    /**
     * Bit ii of block selects row startRowId + ii; only the low 31 bits are used.
     */
    public abstract void aggregateBlock(Aggregator aggregator, int startRowId, int block);

    public abstract void aggregatePoint(Aggregator aggregator, int rowId);

    public abstract void aggregatePoints(Aggregator aggregator, int[] rowIds, int len);

    /**
     * First row at or after start holding the value, -1 if none.
     */
    public abstract int lookup(Comparable lookupValue, int start);

    public abstract int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator);

    /**
     * The key value as compared with the stored values (e.g. a datetime cut to its date for a date
     * column).
     */
    public Object transformValueForCompare(Comparable value) {
        return value;
    }

    /**
     * Compares the value with the row: nulls first, and the sign tells how the value ranks against
     * the row's value.
     */
    @SuppressWarnings("unchecked")
    public int compareToValueForCompare(@Nullable Object value, int rowId) {
        Comparable valueAsObject = getValueAsObject(rowId);
        if (value == null) {
            // A null value is less than any non-null row and equal to a null row; e.g. null
            // against a row holding "a" gives -1.
            return valueAsObject == null ? 0 : -1;
        }
        // The value must be comparable with the row's value type; otherwise compareTo throws
        // ClassCastException.
        return valueAsObject == null ? 1 : ((Comparable) value).compareTo(valueAsObject);
    }

    public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim) {
        return false;
    }

    /**
     * An empty column that stores indexes into the sorted unique values of this column.
     */
    public OlapScalarEntityFactColumn createColumnForDistinctCountTransform(N_DistinctCountTransformKind transformation) {
        return transformation.createColumn(listFactory, id.copyForDistinctCountTransform());
    }

    @SuppressWarnings("unchecked")
    public void addAllDistincts(N_OlapContext context, CdISortedList<Comparable> uniqueFacts) {
        int size = size();
        for (int rowId = 0; rowId < size; rowId++) {
            // Cancellation is polled once every 65536 rows (row 0, 65536, 131072...) to keep the
            // check cheap; a cancelled run leaves uniqueFacts only partly filled.
            if ((rowId & 0xFFFF) == 0 && context.isCancelling()) {
                return;
            }
            Comparable value = getValueAsObject(rowId);
            if (value != null) {
                // Nulls never count as distinct values.
                uniqueFacts.addIfMissing(value);
            }
        }
    }

    /**
     * Appends to the target column, row by row, the index of each value in the unique values.
     */
    @SuppressWarnings("unchecked")
    public void transformUniqueFacts(N_OlapContext context, CdISortedList<Comparable> uniqueFacts, OlapScalarEntityFactColumn to) {
        int size = size();
        for (int rowId = 0; rowId < size; rowId++) {
            // A cancel stops the transform midway, leaving the target column with fewer rows than
            // this one.
            if ((rowId & 0xFFFF) == 0 && context.isCancelling()) {
                return;
            }
            Comparable value = getValueAsObject(rowId);
            if (value == null) {
                // A null row stays null in the target, which also sets the target's hasNulls.
                to.addNewValue(null);
            } else {
                // uniqueFacts must hold every non-null value (see addAllDistincts) and stay
                // sorted; e.g. with unique values [a, b, c], a row holding c appends 2.
                long index = uniqueFacts.binarySearch(value);
                to.addNewValue(index);
            }
        }
    }

    public final void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // The flag is written first, as an int, so restore must read it before the column's own
        // data.
        out.writeInt(hasNulls ? 1 : 0);
        doSave(context, out);
    }

    public final void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Any nonzero int restores as true.
        hasNulls = in.readInt() != 0;
        doRestore(context, in);
    }

    protected abstract void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException;

    protected abstract void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException;

    @Override
    public String toString() {
        // The id may be null; the type name is used instead.
        return id == null ? getFriendlyTypeName() : id.toStringForLogs();
    }
}
