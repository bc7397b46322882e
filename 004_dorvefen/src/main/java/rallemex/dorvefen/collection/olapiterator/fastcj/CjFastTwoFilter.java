/*
 * Decides whether two tuples, at given positions in their lists, form a non-empty pair;
 * bitmap-based filters can also answer with a bitmap of matching positions.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface CjFastTwoFilter {
  boolean isNoEmpty(OlapTuple list1, OlapTuple list2, int index1, int index2);

  /**
   * Callers check isBitmapBased first, since this default throws.
   */
  @Nullable
  default OlapBitmap getBitmap(OlapTuple tuple, int index) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  default boolean isBitmapBased() {
    return false;
  }
}
