package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCollector;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapVisitor;

import org.jetbrains.annotations.Nullable;

/**
 * Collects bitmaps whose intersection is walked, or computed as one bitmap, on demand.
 */
public interface IBitmapAndTor extends OlapBitmapCollector, OlapBitmapVisitor {

    /**
     * The bitmap may be null.
     */
    void addForAnd(@Nullable OlapBitmap bitmap);

    /**
     * Nothing added yet: no constraint on the rows.
     */
    boolean noAdds();

    /**
     * The intersection of the added bitmaps, computed as one bitmap.
     */
    OlapBitmap asBitmap();

    void clear();

    IBitmapAndTor copy();
}
