/*
 * Collects a union of row ranges and single rows in a RoaringBitmap, then answers membership and
 * overlap tests against it.
 */
package rallemex.dorvefen.olap.index.bitmap;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.RoaringBitmap;

public class RoaringBitmapOrTor {
    private RoaringBitmap singlePoint;


    public RoaringBitmapOrTor() {
        singlePoint = new RoaringBitmap();
    }

    public void addForOr(final OlapBitmap bitmap) {
        bitmap.apply((startRowId, endRowId)-> {
            singlePoint.add( startRowId, endRowId );
            return true;
        });
    }





    public void addPoint(final int pos) {
        singlePoint.add( pos );
    }

    public boolean getBit(final int pos) {
        return singlePoint.contains( pos );
    }


    public boolean intersects(final @Nullable OlapBitmap bitmap) {
        // One overlaps anything and its apply would throw; otherwise the callback stops at the
        // first overlapping range, apply then returns false, and the negation yields true.
        return bitmap != null && (OlapOneBitmap.isOneBitmap(bitmap) ||
                !bitmap.apply((startRowId, endRowId)-> !singlePoint.intersects( startRowId, endRowId )));
    }
}
