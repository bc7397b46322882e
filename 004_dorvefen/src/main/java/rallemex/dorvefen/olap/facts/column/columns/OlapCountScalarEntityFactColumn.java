/*
 * Counts rows by storing them as a boolean column: each non-null input is stored as true, whatever
 * its value, and null inputs stay null. When the column has no nulls, aggregation skips reading
 * rows and adds the number of selected rows directly. Otherwise it falls back to the boolean
 * column's per-row paths, except aggregatePoint, which checks the single row itself. Only COUNT
 * aggregation is accepted.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnCountAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.index.bitmap.concise.ConciseMaths;

import org.jetbrains.annotations.Nullable;

public class OlapCountScalarEntityFactColumn extends OlapBooleanScalarEntityFactColumn
{
    public OlapCountScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id,
            OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "count";
    }

    @Override
    protected void addNewNonNullFact(Object value) {
        // The incoming value is ignored; only the presence of a fact counts.
        super.addNewNonNullFact(true);
    }

    @Override
    protected void setRawFact(int rowId, @Nullable Object value)
    {
        // Any non-null value becomes true, so a stored false never appears through this path.
        super.setRawFact(rowId, value == null ? null : true);
    }

    @Override
    protected void doAggregateFact(int rowId, Object value)
    {
        // Aggregating into an existing row only marks it present, so a row counts once however
        // many facts land on it.
        super.setRawFact(rowId, true);
    }

    @Override
    public void aggregateRange(Aggregator aggregator, int startRowId, int endRowId)
    {
        if (!hasNulls()) {
            // With no nulls every row counts, so the range is counted as half-open: startRowId 10
            // and endRowId 15 add 5.
            aggregator.aggregate(endRowId - startRowId);
        } else {
            super.aggregateRange(aggregator, startRowId, endRowId);
        }
    }

    @Override public void aggregateBlock(Aggregator aggregator, int startRowId, int block)
    {
        if (!hasNulls()) {
            // Adds the number of set bits in the block, taken from ConciseMaths, without visiting
            // the rows.
            aggregator.aggregate(ConciseMaths.bitCountForBlock(block));
        } else {
            super.aggregateBlock(aggregator, startRowId, block);
        }
    }

    @Override
    public void aggregatePoint(Aggregator aggregator, int rowId)
    {
        // Counts the row unless the column has nulls and this row is one of them.
        if (!hasNulls() || !isNullFact(rowId)) {
            aggregator.aggregate(1);
        }
    }

    @Override
    public void aggregatePoints(Aggregator aggregator, int rowIds[], int len)
    {
        if (!hasNulls()) {
            // All len rows count, so rowIds is never read.
            aggregator.aggregate(len);
        } else {
            super.aggregatePoints(aggregator, rowIds, len);
        }
    }

    @Override
    public Aggregator createAggregator(OlapAggregationType aggregationType)
    {
        if (aggregationType == OlapAggregationType.COUNT) {
            return new OlapFactColumnCountAggregator();
        } else {
            return onAggregationTypeNotSupported(aggregationType);
        }
    }
}
