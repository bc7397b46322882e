/*
 * Callback that receives one OlapBitmap; as a functional interface it can be written as a lambda.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

@FunctionalInterface
public interface OlapNonEmptyCacheManagerBitmap {
    void bitmap(OlapBitmap bitmap);
}
