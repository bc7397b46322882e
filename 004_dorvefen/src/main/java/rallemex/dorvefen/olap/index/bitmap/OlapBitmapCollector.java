package rallemex.dorvefen.olap.index.bitmap;

import org.jetbrains.annotations.Nullable;

/**
 * Collects bitmaps to combine (AND or OR depending on the collector).
 */
public interface OlapBitmapCollector {

    /**
     * The bitmap may be null; what a null adds is up to the collector.
     */
    void add(@Nullable OlapBitmap bitmap);
}
