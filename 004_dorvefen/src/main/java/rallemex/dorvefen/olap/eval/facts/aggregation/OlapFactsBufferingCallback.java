/*
 * Turns row notifications (ranges, 31-bit blocks and single rows) into batched calls for
 * subclasses. Single rows collect in a 1024-slot buffer, which is flushed through doOnPoints when
 * it is full, before a range is passed on, and in onApplied. Rows therefore reach the subclass in
 * the order they were reported. Callers must call onApplied at the end, or the last buffered rows
 * are never delivered.
 */
package rallemex.dorvefen.olap.eval.facts.aggregation;

import rallemex.dorvefen.olap.index.bitmap.concise.ConciseMaths;

public abstract class OlapFactsBufferingCallback {
    private final int[] buffer = new int[1024];
    private int offset;

    public final void onRange(int startRowId, int endRowId) {
        // Buffered points are flushed first, so they reach the subclass before the range that
        // follows them.
        if(offset > 0) {
            doOnPoints(buffer, offset);
            offset = 0;
        }
        doOnRange(startRowId, endRowId);
    }

    public final void onBlock(int startRowId, int block) {
        // Clears the top bit, leaving 31 row flags for rows startRowId to startRowId+30. For
        // example, 0b101 gives rows start and start+2, and 0b1000 is a single bit, giving start+3
        // from the trailing-zero count.
        block &= 0x7FFFFFFF;
        if(!ConciseMaths.containsOnlyOneBit(block)) {
            onBlockMultiRows(startRowId, block);
        } else {
            onBlockSingleRow(startRowId, block);
        }
    }

    private void onBlockMultiRows(int startRowId, int block) {
        for(int ii = 0; ii < 31; ii++) {
            if((1 << ii & block) != 0) {
                onPoint(startRowId + ii);
            }
        }
    }

    private void onBlockSingleRow(int startRowId, int block) {
        onPoint(startRowId + ConciseMaths.numberOfTrailingZeros(block));
    }

    public final void onPoint(int rowId) {
        if(offset < buffer.length) {
            buffer[offset++] = rowId;
        } else {
            // A full buffer is flushed whole, and the new row starts the next batch at index 0.
            doOnPoints(buffer, offset);
            buffer[0] = rowId;
            offset = 1;
        }
    }

    public final void onApplied() {
        // A lone leftover row goes to doOnPoint instead of a one-element doOnPoints call; with
        // none left, nothing is called.
        if(offset > 1) {
            doOnPoints(buffer, offset);
        } else if(offset > 0) {
            doOnPoint(buffer[0]);
        }
        offset = 0;
    }

    protected abstract void doOnRange(int startRowId, int endRowId);

    protected abstract void doOnPoints(int[] points, int count);

    protected abstract void doOnPoint(int rowId);
}
