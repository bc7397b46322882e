/*
 * Receives bitmap traversal as half-open row ranges; returning false stops the walk. The defaults
 * split a 31-bit block or a single point into such ranges, and onApplied marks the end.
 */
package rallemex.dorvefen.olap.index.bitmap;

@FunctionalInterface
public interface OlapBitmapCallback {

    boolean onRange( final int startRowId, final int endRowId );

    default boolean onBlock( final int blockStartRowId, final int block ) {
        int start = -1;
        // Only bits 0 to 30 count; e.g. block 6 starting at 62 gives onRange(63, 65).
        for ( int ii=0; ii<31; ii++ ) {
            final boolean isSet = ((1 << ii) & block) != 0;
            if ( isSet ) {
                start = start == -1 ? ii : start;
            } else if ( start != -1 ) {
                if ( !onRange( blockStartRowId + start, blockStartRowId + ii ) ) {
                    return false;
                }
                start = -1;
            }
        }
        if ( start != -1 ) {
            if ( !onRange( blockStartRowId + start, blockStartRowId + 31 ) ) {
                return false;
            }
        }
        return true;
    }

    default boolean onPoint( final int point ) {
        return onRange( point, point+1 );
    }


    default boolean onApplied() {
        return true;
    }
}
