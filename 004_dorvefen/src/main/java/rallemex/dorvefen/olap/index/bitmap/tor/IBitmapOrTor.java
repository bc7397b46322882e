/*
 * Contract for an OR accumulator that takes whole bitmaps or single positions and yields one
 * combined bitmap, with emptiness checks and a memory estimate.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCollector;

public interface IBitmapOrTor extends OlapBitmapCollector {

    void addForOr(OlapBitmap bitmap);
    boolean noAdds();
    OlapBitmap asBitmap();
    long sizeOf(boolean withBitmaps);

    long _getBitmapCountForTest();

    boolean isEmpty();

    void addPoint(int position);
}
