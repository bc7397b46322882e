package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

/**
 * Word arithmetic of the CONCISE compressed bitmaps. A word is either a literal (MSB set, the 31
 * low bits are the bits of one block) or a sequence (MSB clear) of n+1 blocks: bit 30 gives the
 * fill (1 = ones, 0 = zeros), bits 25-29 the position + 1 of the single bit of the first block
 * that differs from the fill (0 = none), bits 0-24 the count n.
 */
public final class ConciseMaths {

    private static final int LITERAL_FLAG = 0x80000000;
    private static final int ONE_SEQUENCE_FLAG = 0x40000000;
    private static final int TYPE_MASK = 0xC0000000;
    /**
     * Bits 25-29: position + 1 of the differing bit.
     */
    private static final int BIT_POSITION_MASK = 0x3E000000;
    /**
     * Bits 0-24: up to 2^25 - 1, so at most 2^25 blocks per sequence word.
     */
    private static final int COUNT_MASK = 0x01FFFFFF;
    private static final int LITERAL_BITS_MASK = 0x7FFFFFFF;

    private ConciseMaths() {
    }

    public static boolean isLiteral(int word) {
        return (word & LITERAL_FLAG) != 0;
    }

    public static boolean isSequence(int word) {
        return (word & LITERAL_FLAG) == 0;
    }

    public static boolean isOneSequence(int word) {
        return (word & TYPE_MASK) == ONE_SEQUENCE_FLAG;
    }

    public static boolean isZeroSequence(int word) {
        return (word & TYPE_MASK) == 0;
    }

    /**
     * A sequence whose first block holds no bit differing from the fill.
     */
    public static boolean isSequenceWithNoBits(int word) {
        return (word & BIT_POSITION_MASK) == 0;
    }

    /**
     * The count n of a sequence of n+1 blocks.
     */
    public static int getSequenceBlockCount(int word) {
        return word & COUNT_MASK;
    }

    /**
     * Keeps the type and bit position fields; count must fit in the 25 low bits.
     */
    public static int resetSequenceLength(int word, int count) {
        return (word & ~COUNT_MASK) | count;
    }

    /**
     * The position in the first block of the bit of a sequence differing from the fill, -1 if none.
     */
    public static int getSequenceBitPos(int word) {
        // A field of 0 gives -1; e.g. field 5 -> bit 4.
        return ((word & BIT_POSITION_MASK) >>> 25) - 1;
    }

    /**
     * The number of 31-bit blocks of the word.
     */
    public static int getWordBlockLength(int word) {
        return isLiteral(word) ? 1 : getSequenceBlockCount(word) + 1;
    }

    /**
     * The number of bits of the word.
     */
    public static int wordLength(int word) {
        return literalLengthMultiplication(getWordBlockLength(word));
    }

    /**
     * The first block of the word as a literal.
     */
    public static int getLiteral(int word) {
        if (isLiteral(word)) {
            return word;
        }
        int bitPos = getSequenceBitPos(word);
        // In a one sequence the first block is all ones except that bit; in a zero sequence only
        // that bit is set.
        int bits = bitPos >= 0 ? 1 << bitPos : 0;
        if (isOneSequence(word)) {
            return LITERAL_FLAG | (LITERAL_BITS_MASK & ~bits);
        }
        return LITERAL_FLAG | bits;
    }

    /**
     * The number of low bits of the literal up to its highest set bit.
     */
    public static int getLiteralLength(int word) {
        // For example, low bits 0b1010 -> 4.
        return 32 - Integer.numberOfLeadingZeros(word & LITERAL_BITS_MASK);
    }

    public static int getLiteralBitCount(int word) {
        return Integer.bitCount(word & LITERAL_BITS_MASK);
    }

    public static int bitCountForBlock(int block) {
        return Integer.bitCount(block & LITERAL_BITS_MASK);
    }

    public static boolean containsOnlyOneBit(int block) {
        // Power of two test, so 0 gives false.
        return block != 0 && (block & (block - 1)) == 0;
    }

    public static int numberOfTrailingZeros(int block) {
        return Integer.numberOfTrailingZeros(block);
    }

    public static boolean isLiteralWithOneBit(int word) {
        return isLiteral(word) && getLiteralBitCount(word) == 1;
    }

    /**
     * The bit position field of a zero sequence starting with the single bit of the literal.
     */
    public static int getSequenceBitFromOneBitLiteral(int word) {
        // For example, single bit 4 -> 5 << 25.
        return (1 + Integer.numberOfTrailingZeros(word & LITERAL_BITS_MASK)) << 25;
    }

    /**
     * The literal with its n first bits set.
     */
    public static int getLiteralFirstBitsSet(int n) {
        // n of 31 or more gives all 31 bits; e.g. n = 3 -> 0b111.
        return LITERAL_FLAG | (n >= 31 ? LITERAL_BITS_MASK : (1 << n) - 1);
    }

    public static int literalLengthMultiplication(int n) {
        // n * 31 as n * 32 - n, e.g. 3 -> 93; overflows int above Integer.MAX_VALUE / 31 blocks.
        return (n << 5) - n;
    }

    public static int literalLengthDivision(int n) {
        // Row to block index; Java division truncates toward zero, so n must not be negative.
        return n / 31;
    }

    /**
     * The bitmap of the rows [0, count).
     */
    public static OlapBitmap createAllOnes(int count) {
        // A count of 0 or less gives an empty bitmap.
        return createSingleRange(0, count);
    }

    /**
     * The bitmap of the rows [from, until).
     */
    public static OlapBitmap createSingleRange(int from, int until) {
        OlapConciseBitmap.OlapNewBitmapBuilder builder = new OlapConciseBitmap.OlapNewBitmapBuilder();
        builder.onRange(from, until);
        return builder.getBitmap();
    }
}
