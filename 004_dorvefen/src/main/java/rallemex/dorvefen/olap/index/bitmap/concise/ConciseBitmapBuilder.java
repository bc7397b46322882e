package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;

import java.util.Arrays;

/**
 * Builds a concise bitmap from the rows walked in increasing order (ranges, 31-bit blocks,
 * points). Words are written as soon as known: a literal is completed in place while the rows
 * stay in its block, and fills are merged into the previous word when CONCISE allows it.
 */
public abstract class ConciseBitmapBuilder implements OlapBitmapCallback {

    /**
     * Must match the word layout of ConciseMaths.
     */
    private static final int LITERAL_FLAG = 0x80000000;
    private static final int ALL_ONES_LITERAL = 0xFFFFFFFF;
    private static final int ONE_SEQUENCE_FLAG = 0x40000000;

    /**
     * Growable int array of the words.
     */
    protected static final class IntArray {

        private int[] items;
        private int size;

        IntArray(int initialSize) {
            // At least 4 slots, so the growth below always adds room: 4, 7, 11, 17...
            items = new int[Math.max(4, initialSize)];
        }

        public int size() {
            return size;
        }

        public boolean isEmpty() {
            return size == 0;
        }

        public int get(int index) {
            return items[index];
        }

        public void set(int index, int value) {
            items[index] = value;
        }

        public void add(int value) {
            if (size == items.length) {
                // Grows by half plus one, e.g. 4 -> 7 -> 11.
                items = Arrays.copyOf(items, size + (size >> 1) + 1);
            }
            items[size++] = value;
        }

        /**
         * Shifts the tail left by one, so the cost is proportional to the words after index.
         */
        public int remove(int index) {
            int value = items[index];
            System.arraycopy(items, index + 1, items, index, size - index - 1);
            size--;
            return value;
        }

        public void copyToArray(int[] dest, int destPos) {
            System.arraycopy(items, 0, dest, destPos, size);
        }
    }

    protected final IntArray array;

    /**
     * The number of 31-bit blocks covered by the words written.
     */
    private int coveredBlocks = 0;
    /**
     * The block of the last word when it is a literal still open to more bits, -1 otherwise.
     */
    private int openLiteralBlock = -1;
    /**
     * The highest row set so far, -1 while none is.
     */
    private int lastBitPos = -1;

    protected ConciseBitmapBuilder() {
        this(16);
    }

    protected ConciseBitmapBuilder(int initialSize) {
        this.array = new IntArray(initialSize);
    }

    protected abstract void resetLastWord(int newWord);

    protected abstract int getLastWord();

    public abstract void addWord(int word);

    public abstract OlapBitmap getBitmap();

    /**
     * The first bit of the word being added (the value of the position words).
     */
    protected int getLastWordPos() {
        // The words cover coveredBlocks * 31 rows, e.g. 3 blocks -> row 93.
        return ConciseMaths.literalLengthMultiplication(coveredBlocks);
    }

    public int getLastBitPos() {
        return lastBitPos;
    }

    @Override
    public boolean onRange(int startRowId, int endRowId) {
        // An empty or reversed range adds nothing and leaves lastBitPos as is.
        if (startRowId >= endRowId) {
            return true;
        }
        // Rows must come in increasing order: a block can only gain bits while it is the open
        // literal. endRowId is exclusive. For onRange(20, 100): block 0 gets bits 20-30, blocks
        // 1-2 become a one fill of 2, and block 3 gets bits 0-6 (99 - 93).
        int startBlock = ConciseMaths.literalLengthDivision(startRowId);
        int endBlock = ConciseMaths.literalLengthDivision(endRowId - 1);
        int startBit = startRowId - ConciseMaths.literalLengthMultiplication(startBlock);
        int endBit = endRowId - 1 - ConciseMaths.literalLengthMultiplication(endBlock);
        if (startBlock == endBlock) {
            setBits(startBlock, bits(startBit, endBit));
        } else {
            setBits(startBlock, bits(startBit, 30));
            int fullBlocks = endBlock - startBlock - 1;
            if (fullBlocks > 0) {
                appendFill(fullBlocks, true);
            }
            setBits(endBlock, bits(0, endBit));
        }
        lastBitPos = Math.max(lastBitPos, endRowId - 1);
        return true;
    }

    @Override
    public boolean onBlock(int blockStartRowId, int block) {
        // The MSB is not a row; only the 31 low bits count.
        int bits = block & 0x7FFFFFFF;
        if (bits == 0) {
            return true;
        }
        int blockIndex = ConciseMaths.literalLengthDivision(blockStartRowId);
        // A block that is not aligned on a multiple of 31 goes to the default onBlock of
        // OlapBitmapCallback.
        if (ConciseMaths.literalLengthMultiplication(blockIndex) != blockStartRowId) {
            return OlapBitmapCallback.super.onBlock(blockStartRowId, block);
        }
        setBits(blockIndex, bits);
        // The highest set bit of the block, e.g. bits 0b101 at row 62 -> 62 + 31 - 29 = 64.
        lastBitPos = Math.max(lastBitPos, blockStartRowId + 31 - Integer.numberOfLeadingZeros(bits));
        return true;
    }

    @Override
    public boolean onPoint(int point) {
        int block = ConciseMaths.literalLengthDivision(point);
        // For example, point 70 -> block 2, bit 70 - 62 = 8.
        setBits(block, 1 << (point - ConciseMaths.literalLengthMultiplication(block)));
        lastBitPos = Math.max(lastBitPos, point);
        return true;
    }

    private static int bits(int fromBit, int toBitIncl) {
        // Mask of bits fromBit..toBitIncl, both within 0-30, e.g. bits(2, 4) = 0b11100.
        int upTo = toBitIncl == 30 ? 0x7FFFFFFF : (1 << (toBitIncl + 1)) - 1;
        return upTo & ~((1 << fromBit) - 1);
    }

    private void setBits(int block, int bits) {
        // Same block as the open literal: OR in place, with no new word and coveredBlocks
        // unchanged.
        if (block == openLiteralBlock) {
            resetLastWord(getLastWord() | bits);
            return;
        }
        // Blocks skipped since the last word become one zero fill.
        if (block > coveredBlocks) {
            appendFill(block - coveredBlocks, false);
        }
        // The new literal stays open so that later bits of the same block are ORed into it.
        appendLiteral(LITERAL_FLAG | bits);
        openLiteralBlock = block;
    }

    private void appendLiteral(int literal) {
        // Any append closes the open literal; setBits reopens it afterwards.
        openLiteralBlock = -1;
        if (array.isEmpty()) {
            addWord(literal);
        } else {
            int lastWord = getLastWord();
            // A full literal after a one sequence adds one block to its count.
            if (literal == ALL_ONES_LITERAL && ConciseMaths.isOneSequence(lastWord)) {
                resetLastWord(lastWord + 1);
            } else {
                addWord(literal);
            }
        }
        coveredBlocks++;
    }

    /**
     * Appends count blocks of zeros or ones, merged into the previous word when possible.
     */
    private void appendFill(int count, boolean ones) {
        openLiteralBlock = -1;
        // A fill of count blocks stores count - 1, since a sequence holds n + 1 blocks.
        int lastWord = array.isEmpty() ? 0 : getLastWord();
        if (array.isEmpty()) {
            addWord((ones ? ONE_SEQUENCE_FLAG : 0) | (count - 1));
        } else if (ones && ConciseMaths.isOneSequence(lastWord)) {
            resetLastWord(lastWord + count);
        } else if (!ones && ConciseMaths.isZeroSequence(lastWord)) {
            resetLastWord(lastWord + count);
        } else if (ones && lastWord == ALL_ONES_LITERAL) {
            // A full literal followed by count one blocks becomes a one sequence of count + 1
            // blocks.
            resetLastWord(ONE_SEQUENCE_FLAG | count);
        } else if (ones && ConciseMaths.isLiteral(lastWord) && Integer.bitCount(~lastWord) == 1) {
            // A literal with a single clear bit becomes the first block of the one sequence: its
            // position + 1 goes in bits 25-29, e.g. bit 4 clear -> 5 << 25.
            resetLastWord(ONE_SEQUENCE_FLAG | count | ((1 + Integer.numberOfTrailingZeros(~lastWord)) << 25));
        } else if (!ones && ConciseMaths.isLiteralWithOneBit(lastWord)) {
            // A literal with a single set bit becomes the first block of the zero sequence, whose
            // count field is count (count + 1 blocks).
            resetLastWord(count | ConciseMaths.getSequenceBitFromOneBitLiteral(lastWord));
        } else {
            addWord((ones ? ONE_SEQUENCE_FLAG : 0) | (count - 1));
        }
        // Counted whether or not the fill was merged into the previous word.
        coveredBlocks += count;
    }
}
