/*
 * Base for in-memory fact lists that are split into pages of 2^bufferItemCountBits items. A row id
 * splits into a page number, taken from the high bits by a shift, and an offset inside the page,
 * taken from the low bits by a mask. Ranges, 31-row bit blocks and point arrays are broken here
 * into per-page calls that subclasses implement.
 */
package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.concise.ConciseMaths;

import java.nio.Buffer;

public abstract class OlapFactBasePaginatedList<ARRAY, BUFFER extends Buffer> extends OlapFactPaginatedList {

    protected final int bits;
    protected final int bufferItemCount;
    protected final int bufferItemCountBits;
    protected final int bufferItemCountMask;

    public OlapFactBasePaginatedList(int bits) {
        // getBufferItemCountBits is abstract and runs during construction, so a subclass must
        // compute it from bits alone. A non-positive result makes the list fall back to bits = 15
        // and try again, and if that also fails, construction throws.
        int _bufferItemCountBits = this.getBufferItemCountBits(bits);
        if (_bufferItemCountBits <= 0) {
            bits = 15; // 32K
        }
        this.bits = bits;
        this.bufferItemCountBits = this.getBufferItemCountBits(bits);
        if (this.bufferItemCountBits <= 0) {
            throw new CdRuntimeException(
                "internal error: buffer size error [" + this.getClass().getSimpleName() + "][" + bits + "][" + this.bufferItemCountBits + "]"
            );
        }
        // Example: a shift of 15 gives mask 0x7FFF and pages of 32768 items, so row 40000 falls on
        // page 1 at offset 7232.
        this.bufferItemCountMask = (1 << this.bufferItemCountBits) - 1;
        this.bufferItemCount = 1 << this.bufferItemCountBits;
    }

    protected abstract int getBufferItemCountBits(int bits);

    public int getBufferItemCount() {
        return this.bufferItemCount;
    }

    public abstract int getBufferCount();

    public void cleanupResources(OlapFileCleaner cleaner) {}

    public abstract int size();

    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        // Example with 32768-item pages, start 100 and end 70000: page 0 covers offsets 100 to
        // 32768, page 1 is aggregated whole, and page 2 covers offsets 0 to 4464.
        int startPageNb = startRowId >> this.bufferItemCountBits;
        int startPageOffset = startRowId & this.bufferItemCountMask;
        int endPageNb = endRowId >> this.bufferItemCountBits;
        int endPageOffset = endRowId & this.bufferItemCountMask;

        // start offset ---> len
        this.doAggregateRange(aggregator, startPageNb, startPageOffset, (startPageNb == endPageNb ? endPageOffset : this.bufferItemCount));

        for (int pageNb = startPageNb + 1; pageNb < endPageNb; pageNb ++) {
            // complete page
            this.doAggregateRange(aggregator, pageNb, 0, this.bufferItemCount);
        }

        // An endRowId on an exact page boundary gives offset 0, so that page holds no rows of the
        // range and is skipped.
        if (endPageNb > startPageNb && (endPageOffset != 0)) {
            // last page incomplete
            this.doAggregateRange(aggregator, endPageNb,0, endPageOffset);
        }
    }

    protected abstract void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNb, int startOffset, int endOffset);

    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        // Only bits 0 to 30 can name rows, so bit 31 is dropped before testing.
        block &= 0x7FFFFFFF; // remove sign-bit...

        // A single set bit becomes one point. If startRowId and startRowId + 30 fall in one page,
        // the subclass handles the whole mask. Otherwise, runs of set bits become ranges that may
        // cross pages.
        if (ConciseMaths.containsOnlyOneBit(block)) {
            // shortcut ...
            this.aggregatePoint(aggregator, startRowId + ConciseMaths.numberOfTrailingZeros(block));
        } else if ((startRowId >> this.bufferItemCountBits) == ((startRowId + 30) >> this.bufferItemCountBits)) {
            // bits are in the buffer => optimize...
            this.doAggregateBlock(aggregator, startRowId, block);
        } else {
            // cross buffers => loop...
            this.doAggregateRangeFromBlock(aggregator, startRowId, block);
        }
    }

    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        // Only the first and last ids are compared, so ids must be in ascending order for the
        // single-page path to hold. len must also be at least 1, or rowIds[len - 1] is out of
        // bounds.
        int b1 = rowIds[0] >> this.bufferItemCountBits;
        int b2 = rowIds[len - 1] >> this.bufferItemCountBits;
        if (b1 == b2) {
            // single buffer => optimize...
            this.aggregateSingleBufferPoints(aggregator, b1, rowIds, len);
        } else {
            // multi-buffers => standard loop ...
            this.aggregateMultiBufferPoints(aggregator, rowIds, len);
        }
    }

    protected abstract void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNb, int[] rowIds, int len);

    protected void aggregateMultiBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row ++) {
            this.aggregatePoint(aggregator, rowIds[row]);
        }
    }

    protected abstract void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId);

    protected abstract void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block);

    private void doAggregateRangeFromBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        // start marks the first bit of the current run of set bits, or -1 outside a run. Example:
        // block 0b1100111 yields the ranges [startRowId, startRowId + 3) and [startRowId + 5,
        // startRowId + 7).
        int start = -1;
        for (int ii = 0; ii < 31; ii ++) {
            boolean isSet = ((1 << ii) & block) != 0;
            if (isSet) {
                start = start == -1 ? ii : start;
            } else if (start != -1) {
                this.aggregateRange(aggregator, startRowId + start, startRowId + ii);
                start = -1;
            }
        }
        // Closes a run that reaches bit 30 by ending its range at startRowId + 31.
        if (start != -1) {
            this.aggregateRange(aggregator, startRowId + start, startRowId + 31);
        }
    }
}
