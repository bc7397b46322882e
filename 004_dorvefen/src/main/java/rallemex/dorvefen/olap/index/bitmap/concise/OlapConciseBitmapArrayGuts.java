package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.common.system.CdRamUsageEstimator;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Words of a concise bitmap in a plain int array (the 3 header words first).
 */
public class OlapConciseBitmapArrayGuts extends OlapConciseBitmapGuts {

    /**
     * Header words: 0 the last word position, 1 the last bit position, 2 the cardinality; the
     * bitmap words follow.
     */
    private static final int INITIAL_CAPACITY = 8;

    @Nullable
    private int[] words;

    public OlapConciseBitmapArrayGuts() {
        // an empty bitmap: its first word (0) is the last one, no bit set (as the buffer guts)
        this.words = new int[INITIAL_CAPACITY];
        setLastBitPos(-1);
        setCardinality(-1);
    }

    public OlapConciseBitmapArrayGuts(@Nullable int[] words) {
        this.words = words;
    }

    @Nullable
    public int[] words() {
        return words;
    }

    @Override
    @SuppressWarnings("unchecked")
    public OlapConciseBitmapArrayGuts duplicate() {
        // The array is cloned, so changes to the duplicate do not reach this one.
        return new OlapConciseBitmapArrayGuts(words != null ? words.clone() : null);
    }

    @Override
    public long sizeOf() {
        return CdRamUsageEstimator.shallowSizeOf(this) + (words != null ? CdRamUsageEstimator.sizeOf(words) : 0);
    }

    @Override
    public long getFilesSize() {
        return 0;
    }

    @Override
    public long getFilesLostSize() {
        return 0;
    }

    @Override
    public boolean ensureCapacity(int minCapacity) {
        // minCapacity must be a valid index afterwards. For example, length 8 and minCapacity 8 ->
        // max(9, 12) = 12. Returns true only when the array was replaced.
        if (words.length > minCapacity) {
            return false;
        }
        int newCapacity = Math.max(minCapacity + 1, words.length + (words.length >> 1));
        words = Arrays.copyOf(words, newCapacity);
        return true;
    }

    @Override
    public boolean trimToSize() {
        // Returns true only when the array was reallocated to the effective length.
        int length = getEffectiveWordLength();
        if (words == null || words.length == length) {
            return false;
        }
        words = Arrays.copyOf(words, length);
        return true;
    }

    @Override
    public boolean hasWords() {
        return words != null;
    }

    @Override
    public int getWord(int offset) {
        return words[offset];
    }

    @Override
    public void setWord(int offset, int val) {
        words[offset] = val;
    }

    @Override
    public void addWord(int offset, int val) {
        words[offset] += val;
    }

    @Override
    public void andWord(int offset, int val) {
        words[offset] &= val;
    }

    @Override
    public void orWord(int offset, int val) {
        words[offset] |= val;
    }

    @Override
    public int getLastWordArrayPos() {
        return words[0];
    }

    @Override
    public void setLastWordArrayPos(int val) {
        words[0] = val;
    }

    @Override
    public int getLastBitPos() {
        return words[1];
    }

    @Override
    public void setLastBitPos(int val) {
        words[1] = val;
    }

    @Override
    public int getCardinality() {
        // Without words the cardinality reads -1 and setting it is ignored.
        return words == null ? -1 : words[2];
    }

    @Override
    public void setCardinality(int val) {
        if (words != null) {
            words[2] = val;
        }
    }

    @Override
    public boolean isSameBitmap(OlapConciseBitmapGuts other) {
        // Identity only: a duplicate with equal words is another bitmap.
        return this == other;
    }
}
