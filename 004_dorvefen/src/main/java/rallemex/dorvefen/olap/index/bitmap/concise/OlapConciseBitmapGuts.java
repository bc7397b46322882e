/*
 * Defines the word-array storage a concise bitmap works on, with header values (last word array
 * position, last bit position, cardinality) kept next to the data words. Two helpers are built
 * only on the abstract accessors, so they work for any storage that implements them.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.dorvefen.olap.index.bitmap.guts.IOlapBitmapGuts;

public abstract class OlapConciseBitmapGuts implements IOlapBitmapGuts {
    public abstract <T extends OlapConciseBitmapGuts> T duplicate();

    public abstract long sizeOf();

    public abstract long getFilesSize();

    public abstract long getFilesLostSize();

    public abstract boolean ensureCapacity(int minCapacity);

    public abstract boolean trimToSize();

    /**
     * The word count is lastWordArrayPos + 1 data words plus the three header words, so 5 gives 9;
     * storage without words counts as 0.
     */
    public final int getEffectiveWordLength() {
        // 3 header words (last word array pos, last bit pos, cardinality)
        return !hasWords() ? 0 : (getLastWordArrayPos() + 3 + 1);
    }

    public abstract boolean hasWords();

    public abstract int getWord(int offset);

    public abstract void setWord(int offset, int val);

    public abstract void addWord(int offset, int val);

    public abstract void andWord(int offset, int val);

    public abstract void orWord(int offset, int val);

    public abstract int getLastWordArrayPos();

    public abstract void setLastWordArrayPos(int val);

    public abstract int getLastBitPos();

    public abstract void setLastBitPos(int val);

    public abstract int getCardinality();

    public abstract void setCardinality(int val);

    public abstract boolean isSameBitmap(OlapConciseBitmapGuts other);

    public void arraycopy(OlapConciseBitmapGuts src, int srcStart, int srcEndIncl, int startDest) {
        // Copies src words srcStart through srcEndIncl inclusive, one at a time, to startDest
        // onward; the destination must already have capacity, since no ensureCapacity is called
        // here.
        for (; srcStart <= srcEndIncl; srcStart++) {
            setWord(startDest++, src.getWord(srcStart));
        }
    }
}
