/*
 * Stores a set of int positions as a CONCISE-style compressed word array, in which each 32-bit
 * word is either a literal of 31 bits, built with the top bit set, or a run of 31-bit blocks
 * filled with zeros (0x40000000 clear) or ones (0x40000000 set) that may carry one flipped bit.
 * Logical word i lives at slot START_WORD + i of an OlapConciseBitmapGuts storage, which also
 * keeps the last word index, the last set bit and a cached cardinality (-1 for unknown); a null
 * storage means the empty set. Logical slots 32, 64, 96 and so on hold position words, each giving
 * the first bit covered by the next word, so doAdvanceToWord can binary-search them before
 * scanning a short stretch of words. setBit sends bits past the last set bit to append, which
 * extends or rewrites the tail words. Lower bits go to insert, which patches a word in place or
 * or-merges a one-bit bitmap, while boolean operations hand off to the Ortor, the Andtor and the
 * nested builder.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.olap.index.bitmap.OlapAbstractBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import org.jetbrains.annotations.Nullable;

public class OlapConciseBitmap extends OlapAbstractBitmap {

    /**
     * Position words sit at every POSITION_EACH-th logical slot; the shift turns a slot into its
     * position-word ordinal and the mask tests alignment, e.g. 64 >> 5 = 2 and 64 & 0x1F = 0.
     */
    public static final int POSITION_EACH       = 32 ;
    public static final int POSITION_EACH_SHIFT = 5  ;
    public static final int POSITION_EACH_MASK  = 0x0000001F  ;

    /**
     * Number of leading storage slots before word 0; every accessor below adds it, and arrays
     * given to the constructor must reserve these slots.
     */
    public static final int  START_WORD = 3 ;

    public static final boolean MEGA    = false  ;

    /**
     * Null exactly when the bitmap is empty; most readers test it before touching the storage.
     */
    protected OlapConciseBitmapGuts words;

    /**
     * Shallow object size, measured on the first sizeOf call and then shared by every instance; -1
     * means not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1 ;

    // constructors ----------------------------------

    public OlapConciseBitmap() {

        words = null ;
    }

    public OlapConciseBitmap(@Nullable OlapConciseBitmapGuts word) {

        this.words = word;
    }

    /**
     * The array must already contain the START_WORD leading slots. A null array or a negative last
     * index gives the empty bitmap, and cardinality starts at -1 so that cardinality() recounts
     * it.
     */
    public OlapConciseBitmap(@Nullable int[] word, int lastWordArrayPos, int lastBitPos) {

        if ((word != null) && (lastWordArrayPos >= 0)) {

            this.words = new OlapConciseBitmapArrayGuts(word);
            setLastWordArrayPos(lastWordArrayPos);
            setLastBitPos(lastBitPos);
            setCardinality(-1);
        }
        else {

            this.words = null;
        }
    }

    // features ----------------------------------

    @Override
    public boolean isZero() {

        return isEmpty();
    }

    /**
     * Slot i is reserved for a position word when it is a nonzero multiple of 32; slot 0 never is,
     * because the first word always starts at bit 0.
     */
    static boolean isPositionWord(int i) {

        return (i != 0) && ((i & POSITION_EACH_MASK) == 0);
    }

    private static OlapConciseBitmap instance(int[] words, int lastWord, int lastBit) {

        return new OlapConciseBitmap(words, lastWord, lastBit);
    }

    protected OlapConciseBitmapGuts createGuts() {

        return new OlapConciseBitmapArrayGuts();
    }

    /**
     * Translates a logical word index into a storage slot; the accessors below all use the same
     * offset.
     */
    int getWord(int i) {

        return words.getWord(START_WORD + i);
    }

    void setWord(int i, int v) {

        words.setWord(START_WORD + i, v);
    }

    void addWord(int i, int v) {

        words.addWord(START_WORD + i, v);
    }

    void andWord(int i, int v) {

        words.andWord(START_WORD + i, v);
    }

    void orWord(int i, int v) {

        words.orWord(START_WORD + i, v);
    }

    int getLastWordArrayPos() {

        return words.getLastWordArrayPos();
    }

    void setLastWordArrayPos(int v) {

        words.setLastWordArrayPos(v);
    }

    @Override
    public int getLastBitPos() {

        return words.getLastBitPos();
    }

    void setLastBitPos(int v) {

        words.setLastBitPos(v);
    }

    /**
     * -1 means unknown, and it is also what an empty bitmap reports; setBit, appendBits and the
     * constructor reset it so the next cardinality() call recounts.
     */
    int getCardinality() {

        return words == null ? -1 : words.getCardinality();
    }

    void setCardinality(int v) {

        if (words != null) {

            words.setCardinality(v);
        }
    }

    public boolean get(int lookupPos) {

        if (this.words == null) {

            return false;
        }
        // find the position by advancing from the beginning
        AdvanceStruct pos = advanceToWord(lookupPos);
        // fetch the selected word
        int word = pos.word;
        // different actions to take depending on word type
        int bitDist = lookupPos - pos.wordPos;
        // A bit 31 or more places past the word's start can only be in a later block of a run, and
        // every bit of those blocks equals the run's fill type.
        if (bitDist >= 31) {

            // Determine if the bit is set considering that tail of one-sequences is not stored
            return ConciseMaths.isOneSequence(word);
        }
        else {

            // Look for the asked bit
            int asLiteral = ConciseMaths.getLiteral(word);
            return ((1 << bitDist) & asLiteral) != 0;
        }
    }

    public OlapBitmap not() {

        // Negates up to a fixed default last bit; andNot relies on this overload.
        return not(1040187421);
    }

    public @Override OlapBitmap not(int lastBit) {

        if (this.words == null) {

            return OlapBitmapFactory.createBitmapAllOnes(lastBit + 1);
        }
        // fetch the number of blocks required for the newly create object,
        // assuming that it is not a sequence of bits set to 1 (trailing bits,
        // if any, are omitted)
        int wordLength = getLastWordArrayPos() + 1;
        // Besides the leading offset, the second START_WORD leaves room for up to three trailing
        // words: a position word, a run of ones and a partial literal.
        int[] newWords = new int[wordLength + START_WORD  + START_WORD  ];
        int ni = START_WORD;
        int blockCount = 0;
        // Count of 31-bit blocks needed for bits 0..lastBit; once the copied words reach it, the
        // tail is trimmed instead of padded.
        int maxBlock = ConciseMaths.literalLengthDivision(lastBit + 1);
        for (int i = 0; i < wordLength ; ++ i) {

            int word = getWord(i);
            // Position words are copied unchanged, because negation does not move word boundaries.
            if (isPositionWord(i)) {

                newWords[ni++] = word;
            }
            else if (ConciseMaths.isLiteral(word)) {

                // ~word clears the literal flag and flips the 31 payload bits, and adding
                // MIN_VALUE sets the flag again; e.g. 0x80000001 (bit 0) becomes 0xFFFFFFFE (bits
                // 1..30).
                newWords[ni++] = Integer.MIN_VALUE + (~word);
                ++ blockCount;
            }
            else {
                // a sequence is negated by flipping its fill type
                int newWord = word ^ 0x40000000;
                newWords[ni++] = newWord;
                // The stored block count of a run is one less than its length, hence the +1.
                blockCount += ConciseMaths.getSequenceBlockCount(newWord) + 1;
            }
            // checks en passant that the negation is possible
            if (blockCount > maxBlock) {

                break ;
            }
        }
        if (blockCount >= maxBlock) {
            // fetch the last word / sequence
            int lastWord = newWords[ni - 1];
            // lastBlock is the first block of the final word, so lastBitInWord is the offset of
            // lastBit inside that word.
            int lastBlock = blockCount - ConciseMaths.getWordBlockLength(lastWord);
            int lastBitInWord = lastBit - ConciseMaths.literalLengthMultiplication(lastBlock);
            if (lastBitInWord < 31) {
                // the last word is necessarily a literal
                int asLiteral = ConciseMaths.getLiteral(lastWord);
                // delete the extra part
                int mask = ConciseMaths.getLiteralFirstBitsSet(lastBitInWord + 1);
                // Bits above lastBit are cleared so the result holds nothing past it.
                newWords[ni - 1] = asLiteral & mask;
                return instance(newWords, ni - START_WORD - 1, lastBit);
            }
            else if (ConciseMaths.isOneSequence(lastWord)) {
                // delete the extra part
                int newOneBlocks = (ConciseMaths.literalLengthDivision(lastBitInWord) - 1);
                newWords[ni - 1] = ConciseMaths.resetSequenceLength(lastWord, newOneBlocks);
                int newLastBitPos = ConciseMaths.literalLengthMultiplication(newOneBlocks + 1);
                // In that example the remaining bits 62..70, nine in all, go into a trailing
                // partial literal.
                if (lastBitInWord >= newLastBitPos) {
                    // add the (optional) position-word
                    if (isPositionWord(ni - START_WORD)) {
                        // The position word holds the bit where the partial literal starts.
                        newWords[ni++] = newLastBitPos + ConciseMaths.literalLengthMultiplication(lastBlock);
                    }
                    // And then the final partial literal
                    newWords[ni] = ConciseMaths.getLiteralFirstBitsSet(lastBitInWord - newLastBitPos + 1);
                }
                return instance(newWords, ni-START_WORD , lastBit);
            }
        }
        // Too few blocks were copied, so the tail is padded with ones; a position word goes first
        // if the next slot needs one, and its value is the number of bits covered so far.
        if (isPositionWord(ni - START_WORD)) {
            newWords[ni++] = ConciseMaths.literalLengthMultiplication(blockCount);
        }
        // Full blocks of ones still missing; e.g. blockCount 2 and lastBit 100 give 100 / 31 - 2 =
        // 1 block, so currentLastBit is 93.
        int oneBlock = ConciseMaths.literalLengthDivision(lastBit) - blockCount ;
        int currentLastBit = ConciseMaths.literalLengthMultiplication(blockCount + oneBlock);
        if (oneBlock != 0) {
            // A run of ones oneBlock blocks long, stored with the usual minus-one count.
            newWords[ni++] = 0x40000000 + oneBlock - 1;
        }
        // the final Partial Literal
        if (lastBit != OlapBitmapFactory.MAX_ALLOWED_INTEGER &&
            currentLastBit <= lastBit) {
            // add a final word to fill up to (lastBit+1) bits ...
            int bitsToAdd = lastBit - currentLastBit;
            if (bitsToAdd > 31) {

                throw new CdShouldNotBeHereProgrammingException() ;
            }
            // add the (optional) position-word
            if (isPositionWord(ni - START_WORD)) {
                newWords[ni++] = ConciseMaths.literalLengthMultiplication(blockCount + oneBlock);
            }
            // (1 << (bitsToAdd + 1)) - 1 sets the low bitsToAdd + 1 bits, and MIN_VALUE flags the
            // word as a literal.
            newWords[ni++] = Integer.MIN_VALUE + ((1 << (bitsToAdd + 1)) - 1);
        }
        else {
            // force length to be consistent with lastBit
            lastBit = currentLastBit;
        }
        // Converts the storage cursor back into a logical word count.
        ni -= START_WORD ;

        return instance(newWords,
                     ni == wordLength ? ni : ni - 1,
                     lastBit);
    }

    /**
     * Adds a bit strictly above the last set bit and returns the logical index of the word that
     * now holds it; setBit sends lower positions to insert instead.
     */
    private int append(int position) {

        // initial case: no words at all
        if (this.words == null) {

            // A fresh storage starts with lastBitPos -1, which later tells createNextWord to reuse
            // the initial slot rather than advance.
            changeWordsPointer(this.createGuts());
            setLastBitPos(-1);
            setCardinality(-1);
        }
        // fetches the last word
        int lastWordArrayPos = getLastWordArrayPos();
        int lastBitPos = getLastBitPos();
        int lastWord = getWord(lastWordArrayPos);
        // special case when we needed a new word
        int bitsFromLastWord;
        if (lastBitPos == -1) {

            // bitsFromLastWord counts the zero bits between the previous set bit and position.
            bitsFromLastWord = position;
        }
        else {

            bitsFromLastWord = position - lastBitPos - 1;
        }
        if (ConciseMaths.isLiteral(lastWord)) {
            // skip the bits still free in the last literal
            bitsFromLastWord -= 31 - ConciseMaths.getLiteralLength(lastWord);
            if (bitsFromLastWord < 0) {
                // the bit fits into the last literal
                int newWord = lastWord + ( 1 << bitsFromLastWord + 31 );
                // A literal with all 31 bits set becomes part of a run of ones: it extends a run
                // of ones right before it, or becomes a one-block run itself.
                if (newWord == -1) { // 0xFFFFFFFF, NOT 0xFFFFFFFFL

                    // overflow on 0xFFFFFFFF: invert to 0
                    if (lastWordArrayPos > 0 && !isPositionWord(lastWordArrayPos - 1) // => by construction, lastWord not a seq
                        && ConciseMaths.isOneSequence(getWord(lastWordArrayPos - 1))) {
                        // check if previous is one sequence
                        setWord(lastWordArrayPos, 0);
                        // Adding 1 to a run word raises its stored block count by one.
                        addWord(lastWordArrayPos - 1, 1); // already a seq of one
                        // The emptied slot is zeroed and dropped from the range in use.
                        setLastWordArrayPos(lastWordArrayPos - 1);
                    }
                    else { // make this word a sequence of one 1 bit

                        setWord(lastWordArrayPos, 0x40000000);
                    }
                }
                else {

                    setWord(lastWordArrayPos, newWord);
                }
                setLastBitPos(position);

                return lastWordArrayPos ;
            }
        }
        // fetch the number of blocks between lastBitPos+1 and
        // bit (represents the number of blocks covered by
        // previousBitBlock plus 1)
        int numZeroBlocks = ConciseMaths.literalLengthDivision(bitsFromLastWord);
        int numBitsZeroBlocks = ConciseMaths.literalLengthMultiplication(numZeroBlocks);
        int currentPos = position - bitsFromLastWord;
        // first, we try to set/add a simple 1-bit literal
        if (numZeroBlocks > 0) {
            // if the last literal holds a single bit, turn it into a zero sequence
            if (ConciseMaths.isLiteralWithOneBit(lastWord)) {

                // The single-bit literal becomes the first block of a zero run that carries that
                // bit as its flipped bit, so storing numZeroBlocks means numZeroBlocks + 1 blocks.
                setWord(lastWordArrayPos, numZeroBlocks + ConciseMaths.getSequenceBitFromOneBitLiteral(lastWord));
                currentPos += numBitsZeroBlocks;
            }
            else {

                lastWordArrayPos = createNextWord(currentPos) ;
                // New zero run of numZeroBlocks blocks, stored minus one.
                setWord(lastWordArrayPos, numZeroBlocks - 1);
                currentPos += numBitsZeroBlocks;
            }
        }
        lastWordArrayPos = createNextWord(currentPos) ;
        // Example from an empty bitmap with append(6000): 6000 / 31 = 193 zero blocks (5983 bits)
        // are stored as 192 in slot 0, then slot 1 gets a literal with bit 6000 - 5983 = 17 set.
        int bitPosition = bitsFromLastWord - numBitsZeroBlocks;
        setWord(lastWordArrayPos, Integer.MIN_VALUE + (1 << bitPosition));
        setLastBitPos(position);

        return lastWordArrayPos ;
    }

    public static void main(String[] args) {

        OlapConciseBitmap bitmap = new OlapConciseBitmap() ;
        bitmap.append(6000) ;
        bitmap.append(9000) ;
        bitmap.append(15000) ;
        bitmap.append(150000) ;
        int i = 0 ;
    }

    /**
     * Only place the storage reference is replaced; it is protected so that a subclass can react
     * to new storage, including the reallocation reported through ensureCapacity and trimToSize.
     */
    protected void changeWordsPointer(OlapConciseBitmapGuts newWords) {

        this.words = newWords ;
    }

    /**
     * Sets a bit at or below the last set bit without growing the tail.
     */
    private void insert(int position) {

        AdvanceStruct pos = advanceToWord(position);
        int word = pos.word;
        // With no covering word, the bitmap is rebuilt by or-ing with a one-bit bitmap and taking
        // over the result's storage.
        if (word == 0 || pos.i < 0) {

            OlapConciseBitmap nbitmap = new OlapConciseBitmap();
            nbitmap.setBit(position);
            OlapConciseBitmap res = (OlapConciseBitmap) or(nbitmap);
            words = res.words;
            return;
        }
        int bitDist = position - pos.wordPos;
        if (ConciseMaths.isLiteral(word)) { // easy case

            // Set bits stay set, so OR is enough for a literal.
            orWord(pos.i, 1 << bitDist);
        }
        else if (ConciseMaths.isOneSequence(word)) {   // easy case

            // In a run of ones only the flipped bit can be clear; its field in bits 25..29 holds
            // the offset plus one, so when it names the requested bit, clearing the field sets
            // that bit. Otherwise the bit is already set.
            if (bitDist <= 31 && ((word >>> 25) & 0x1F) == bitDist + 1) {

                andWord(pos.i, ~(0x1F << 25));
            }
        }
        else if (ConciseMaths.isZeroSequence(word)) {  // uncommon/void case

            // A zero run can carry one set bit in its first block; the bit is recorded there when
            // the field is free or already names this bit, and every other case falls back to an
            // or-merge.
            if (bitDist < 31 &&
                (ConciseMaths.isSequenceWithNoBits(word) || ((word >>> 25) - 1) == bitDist)) {

                setWord(pos.i, word | ((bitDist + 1) << 25));
            }
            else {

                OlapConciseBitmap nbitmap = new OlapConciseBitmap();
                nbitmap.setBit(position);
                OlapConciseBitmap res = (OlapConciseBitmap) or(nbitmap);
                this.words = res.words;
            }
        }
    }

    /**
     * Checks that each position word holds the bit position reached by the preceding words.
     */
    public void checkPositionWords() {

        int pos = 0 ;
        int lastWordArrayPos = words == null ? -1 : getLastWordArrayPos();
        for (int i = 0; i <= lastWordArrayPos ; ++i) {

            int word = getWord(i);
            if (isPositionWord(i)) {

                if (word != pos) {

                    throw new CdShouldNotBeHereProgrammingException() ;
                }
            }
            else {

                // Adds 31 bits per block for each data word.
                pos += 31 * ConciseMaths.getWordBlockLength(word);
            }
        }
    }

    private AdvanceStruct advanceToWord(int lookupPos) {

        // Search starts at position word 1, which covers the whole array.
        return doAdvanceToWord(this.words, 1, lookupPos) ;
    }
    
    public static AdvanceStruct advanceToWord(OlapConciseBitmapGuts words, int currWord,  int lookupPos) {

        // start the search from the position word preceding the current word
        return doAdvanceToWord(words, Math.max(1, currWord >> POSITION_EACH_SHIFT), lookupPos) ;
    }

    /**
     * Returns the word covering lookupPos, the bit where that word starts and its logical index,
     * or (0, -1, -1) when the storage is null or lookupPos is past the last set bit.
     */
    private static AdvanceStruct doAdvanceToWord(OlapConciseBitmapGuts words, int startPositionWord, int lookupPos) {

        if ((words == null) || (lookupPos > words.getLastBitPos())) {

            return new AdvanceStruct(0,-1,-1);
        }
        int lastWordArrayPos = words.getLastWordArrayPos();

        // binary search on the position words
        int lo = startPositionWord;
        int hi = lastWordArrayPos >> POSITION_EACH_SHIFT;
        while (lo <= hi){

            final int mid = (lo + hi) >>> 1;
            final int midOffset = words.getWord(START_WORD + (mid << POSITION_EACH_SHIFT));
            if (midOffset < lookupPos) {

                lo = mid + 1;
            }
            else if (midOffset > lookupPos) {
               hi = mid - 1;
            }
            else {

                lo = mid + 1;
                break ;
            }
        }
        int i, currentWordPos;
        // lo 1 means no position word qualifies, so the scan starts at word 0, bit 0. Otherwise it
        // starts just after that position word, at the bit it records: values 900 at slot 32 and
        // 2000 at slot 64 with lookupPos 1500 leave lo 2, so the scan starts at slot 33 from bit
        // 900.
        if (lo == 1) {

            i = 0;
            currentWordPos = 0;
        }
        else {

            i = (lo - 1) << POSITION_EACH_SHIFT ;
            currentWordPos = words.getWord(START_WORD + i);
            ++ i ;
        }
        int word = 0;
        // Linear scan within one stretch; word is reset to 0 after each skipped word, so running
        // off the end returns word 0 with i one past the last index.
        for ( ; i <= lastWordArrayPos; i++) {

            word = words.getWord(START_WORD + i);
            int wordLength = ConciseMaths.wordLength(word);
            if (currentWordPos + wordLength > lookupPos) {

                break;
            }
            currentWordPos += wordLength;
            word = 0;
        }

        return new AdvanceStruct(word, currentWordPos, i);
    }

    /**
     * Claims the next logical slot for a data word and returns its index, first writing currentPos
     * into a position slot if one falls there. In an empty bitmap it only sets lastBitPos to 0, so
     * the initial slot is reused and the next call advances.
     */
    private int createNextWord(int currentPos) {

        int lastWordArrayPos = getLastWordArrayPos() ;
        int lastBitPos = getLastBitPos();
        if (lastBitPos != -1) {

            if (isPositionWord(lastWordArrayPos + 1)) {

                // room for the position word and the new word
                ensureCapacity(++lastWordArrayPos + 2);
                setWord(lastWordArrayPos++, currentPos);

            }
            else {

                ensureCapacity(++lastWordArrayPos + 1);
            }
            setLastWordArrayPos(lastWordArrayPos);
        }
        else {
            // insertion in an empty object
            setLastBitPos(0);
        }

        return lastWordArrayPos ;
    }

    private void ensureCapacity(int minCapacity) {

        // Converts a logical word count into storage slots; when the storage reports true,
        // changeWordsPointer is called.
        if (words.ensureCapacity(minCapacity + START_WORD)) {

            changeWordsPointer(words) ;
        }
    }

    private void trimToSize() {

        if (words != null && words.trimToSize()) {

            changeWordsPointer(words); 
        }
    }

    @Override
    public OlapConciseBitmap compact() {

        trimToSize();

        return this ;
    }

    /**
     * Counts logical words in use, position words included.
     */
    public int sizeBitmapBytes() {

        return (getLastWordArrayPos() + 1) ;
    }

    @Override
    public boolean getBit(int pos) {

        return get(pos);
    }

    public final void set(int pos) {

        setBit(pos);
    }

    @Override
    public void setBit(int pos) {

        // Setting the current last bit again changes nothing; any other position is checked
        // against the upper bound before the words are touched.
        final int lastBitPos = words == null ? -1 : getLastBitPos();
        if (pos == lastBitPos) {

            return ;
        }
        if (pos > OlapBitmapFactory.MAX_ALLOWED_INTEGER) {

            throw new IndexOutOfBoundsException(String.valueOf(pos));
        }
        // The cached count is dropped before either path changes the words.
        setCardinality(-1);
        // easy case: the bit is at the right of the bitmap
        if (pos > lastBitPos) {

            append(pos);
        }
        // harder case: the insertion changes the existing bitmap
        else {

            insert(pos);
        }
    }

    @Override
    public OlapBitmap or(OlapBitmap bitmap) {

        // Builder capacity starts at the longer operand's word count plus two.
        int size = 2 + Math.max(this.getWordLength(), ((OlapConciseBitmap) bitmap).getWordLength()) ;
        OlapNewBitmapBuilder constructor = new OlapNewBitmapBuilder(size);
        OlapConciseBitmapOrtor.applyOnBitmaps(constructor, this, (OlapConciseBitmap) bitmap);

        return constructor.getBitmap() ;
    }

    @Override
    public OlapBitmap and(OlapBitmap bitmap) {

        OlapConciseBitmapAndtor andtor = new OlapConciseBitmapAndtor(this, bitmap) ;

        return andtor.asBitmap() ;
    }

    @Override
    public OlapBitmap andNot(OlapBitmap bitmap) {

        OlapConciseBitmapAndtor andtor = new OlapConciseBitmapAndtor() ;
        andtor.addForAnd(this) ;
        // andNot ANDs with the negated other bitmap, negated up to not()'s default last bit.
        andtor.addForAnd(((OlapConciseBitmap) bitmap).not()) ;

        return andtor.asBitmap();
    }

    @Override
    public boolean isNoEmpty() {

        return (words != null) ;
    }

    @Override
    public boolean isReadOnlySingleton() {

        return false ;
    }

    @Override
    public long cardinality() {

        int cardinality = getCardinality() ;
        return (cardinality == -1) ? doCardinality() : cardinality ;
    }

    /**
     * Recounts from the words and caches the result. A zero run counts only its flipped bit, and a
     * run of ones counts 31 bits per block less its flipped bit; e.g. getSequenceBlockCount 2 with
     * a flipped bit gives 93 - 1 = 92.
     */
    private synchronized int doCardinality() {

        int count = 0 ;
        if (this.words != null) {

            int lastWordArrayPos = getLastWordArrayPos();
            for (int i = 0; i <= lastWordArrayPos; i++) {

                if (!isPositionWord(i)) {

                    int w = getWord(i);
                    if (ConciseMaths.isLiteral(w)) {

                        count += ConciseMaths.getLiteralBitCount(w);
                    }
                    else if (ConciseMaths.isZeroSequence(w)) {

                        if (!ConciseMaths.isSequenceWithNoBits(w)) {

                            ++count;
                        }
                    }
                    else {

                        count += ConciseMaths.literalLengthMultiplication(ConciseMaths.getSequenceBlockCount(w) + 1);
                        if (!ConciseMaths.isSequenceWithNoBits(w)) {

                            --count;
                        }
                    }
                }
            }
        }
        setCardinality(count) ;
        
        return count ;
    }

    @Override
    public double sortOrder() {

        // Empty bitmaps get 1 and others get minus their last word index, so bitmaps with more
        // words yield lower values.
        return words == null ? 1 : -getLastWordArrayPos() ;
    }

    @Override
    public long sizeOf() {

        // The shallow size is measured once and reused on every later call; the storage adds its
        // own size.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)) ;
        size += (words == null ? 0 : words.sizeOf()) ;

        return size ;
    }
    
    public OlapConciseBitmapIterator4And createIterator4AndTor() {

        return new OlapConciseBitmapIterator4And(words, words == null ? -1 : getLastWordArrayPos()) ;
    }

    public int getWordLength() {

        return words == null ? -1 : getLastWordArrayPos() + 1 ;
    }

    @Override
    public final boolean apply(OlapBitmapCallback callback) {

        // onApplied runs only if the walk finished without the callback asking to stop.
        return doApply(callback) && callback.onApplied() ;
    }

    /**
     * Walks the data words in order: each literal goes to onBlock with its start bit, ones go to
     * onRange with an exclusive end, and a zero run's flipped bit goes to onPoint. Returns false
     * as soon as a callback does.
     */
    private boolean doApply(OlapBitmapCallback callback) {

        if (this.words == null) {

            return true ;
        }
        boolean cont  = true ;
        int lastWordArrayPos = getLastWordArrayPos();
        // position in the exact bit-sequence of the word int the bitmap
        int currentPos = 0 ;
        for (int i = 0 ; i <= lastWordArrayPos && cont ; ++ i) {

            if (!isPositionWord(i)) {

                int word = getWord(i);
                if (ConciseMaths.isLiteral(word)) {

                    cont = callback.onBlock(currentPos, word) ;
                    currentPos += 31;
                }
                else if (ConciseMaths.isOneSequence(word)) {

                    // we have bits set to 1.
                    // Write 31-bits blocks until there are bits to write
                    int sequenceLength = 31;
                    // If the 31-bits block is not the 1st one
                    int asLiteral = ConciseMaths.getLiteral(word);
                    // -1 means the first block is all ones, so it joins the range; otherwise it is
                    // reported as its own block and the range starts after it. E.g.
                    // getSequenceBlockCount 2 with no flipped bit gives onRange(p, p + 93).
                    if (asLiteral != -1) {
                        // write the first mixed block,
                        // i.e., the 31-bits block with both 0s and 1s
                        if (!callback.onBlock(currentPos, asLiteral)) {

                            return false ;
                        }
                        sequenceLength = 0;
                        // we have another 31-bits block
                        currentPos += 31 ;
                    }
                    // following blocks are populated by 1s
                    sequenceLength += ConciseMaths.literalLengthMultiplication(ConciseMaths.getSequenceBlockCount(word)) ;
                    cont = callback.onRange(currentPos, currentPos + sequenceLength) ;
                    currentPos += sequenceLength;
                }
                else {

                    // we have bits set to 0.
                    // Retrieve the bit position (or -1 if the sequence is empty)
                    int bitPos = ConciseMaths.getSequenceBitPos(word) ;
                    if (bitPos >= 0) {
                          // write the single set bit
                          cont = callback.onPoint(currentPos + bitPos) ;
                    }
                    // A zero run spans 31 bits plus 31 for each further block.
                    int sequenceLength = 31 +
                        ConciseMaths.literalLengthMultiplication(ConciseMaths.getSequenceBlockCount(word));
                    currentPos += sequenceLength;
                }
            }
        }

        return cont ;
    }

    /**
     * Lists the set bits by probing every position up to the last set bit, each with a separate
     * get lookup.
     */
    public String debug() {

        StringBuilder  buf = new StringBuilder("(") ;
        int lastBitPos = getLastBitPos();
        for (int i = 0 ; i <= lastBitPos ; ++ i) {

            if (getBit(i)) {

                buf.append(i).append(",");
            }
        }
        buf.append(")");

        return buf.toString() ;
    }

    @Override
    public boolean isEmpty() {

        return words == null ;
    }

    @Override
    public OlapConciseBitmapIterator getIterator() {

        return new OlapConciseBitmapIterator(words, words == null ? 0 : getLastWordArrayPos()) ;
    }

    public OlapConciseBitmapGuts getWords() {

        return words;
    }

    @Override
    public void appendBits(OlapBitSet bits, int offset) {

        final int lastBitPos = words == null ? -1 : getLastBitPos();
        // New bits go after the current content, so offset must exceed the last set bit;
        // nextSetBit returns rowIdx in ascending order, which keeps each append above the previous
        // one.
        if (offset <= lastBitPos) {
            throw new IllegalArgumentException(offset + "- " + lastBitPos) ;
        }
        int rowIdx = bits.nextSetBit(0);
        while (rowIdx >= 0) {

            final int pos = offset + rowIdx;
            if (pos > OlapBitmapFactory.MAX_ALLOWED_INTEGER) {
                // Logs the context before failing.
                safeDebug(bits, offset, rowIdx, lastBitPos);
                throw new IndexOutOfBoundsException(String.valueOf(pos));
            }
            this.append(pos);

            rowIdx = bits.nextSetBit(rowIdx + 1);
        }
        // append leaves a cached count in place on a non-empty bitmap, so it is reset once here.
        setCardinality(-1) ;
    }

    /**
     * Counterpart of append that adds a whole 31-bit payload at once; Integer.MAX_VALUE stands for
     * a fully set block and is stored as a run of ones.
     */
    private void appendLiteral(int position, int literal) {

        // initial case: no words at all
        if (this.words == null) {

            changeWordsPointer(this.createGuts());
            setLastBitPos(-1);
            setCardinality(-1);
        }
        // fetches the last word
        int lastWordArrayPos = getLastWordArrayPos();
        int lastBitPos = getLastBitPos();
        int lastWord = getWord(lastWordArrayPos);
        // special case when we needed a new word
        int bitsFromLastWord;
        if (lastBitPos == -1) {

            bitsFromLastWord = position;
        }
        else {

            bitsFromLastWord = position - lastBitPos - 1;
        }
        if (ConciseMaths.isLiteral(lastWord)) {
            // skip the bits still free in the last literal
            bitsFromLastWord -= 31 - ConciseMaths.getLiteralLength(lastWord);
            if (bitsFromLastWord < 0) {
                // the literal is merged into the last literal
                int newWord = lastWord + literal;
                if (newWord == -1) { // 0xFFFFFFFF, NOT 0xFFFFFFFFL

                    // overflow on 0xFFFFFFFF: invert to 0
                    if (lastWordArrayPos > 0 && !isPositionWord(lastWordArrayPos - 1) // => by construction, lastWord not a seq
                        && ConciseMaths.isOneSequence(getWord(lastWordArrayPos - 1))) {
                        // check if previous is one sequence
                        setWord(lastWordArrayPos, 0);
                        addWord(lastWordArrayPos - 1, 1); // already a seq of one
                        setLastWordArrayPos(lastWordArrayPos - 1);
                    }
                    else { // make this word a sequence of one 1 bit

                        setWord(lastWordArrayPos, 0x40000000);
                    }
                }
                else {

                    setWord(lastWordArrayPos, newWord);
                }
                setLastBitPos(position);
                return;
            }
        }
        // fetch the number of blocks between lastBitPos+1 and
        // bit (represents the number of blocks covered by
        // previousBitBlock plus 1)
        int numZeroBlocks = ConciseMaths.literalLengthDivision(bitsFromLastWord);
        int numBitsZeroBlocks = ConciseMaths.literalLengthMultiplication(numZeroBlocks);
        int currentPos = position - bitsFromLastWord;
        // First, we try to set/add a simple 1-bit literal
        boolean mergeOneSequence = true;
        if (numZeroBlocks > 0) {
            mergeOneSequence = false;
            // if the last literal holds a single bit, turn it into a zero sequence
            if (ConciseMaths.isLiteralWithOneBit(lastWord)) {

                setWord(lastWordArrayPos, numZeroBlocks + ConciseMaths.getSequenceBitFromOneBitLiteral(lastWord));
                currentPos += numBitsZeroBlocks;
            }
            else {

                lastWordArrayPos = createNextWord(currentPos) ;
                setWord(lastWordArrayPos, numZeroBlocks - 1);
                currentPos += numBitsZeroBlocks;
            }
        }
        // A full block right after a run of ones, with no zero gap, only lengthens that run by one
        // block.
        if (mergeOneSequence && literal == Integer.MAX_VALUE && ConciseMaths.isOneSequence(lastWord)) {

            setWord(lastWordArrayPos, lastWord + 1);
        }
        else {

            lastWordArrayPos = createNextWord(currentPos) ;
            if (literal == Integer.MAX_VALUE) {

                setWord(lastWordArrayPos, 0x40000000);
            }
            else {

                setWord(lastWordArrayPos, Integer.MIN_VALUE + literal);
            }
        }
        setLastBitPos(position);
    }

    @Override
    public int compareTo(OlapBitmap other) {

        // Two bitmaps compare equal here when both are empty or their storages report the same
        // bitmap; every other case uses the inherited comparison.
        if ((other instanceof OlapConciseBitmap) && (((words == null) && (((OlapConciseBitmap) other).words == null)) ||
                                                     ((words != null) && words.isSameBitmap(((OlapConciseBitmap) other).words)))) {

            return 0 ;
        }
        else {

            return super.compareTo(other);
        }
    }

    private void safeDebug(OlapBitSet bits, int offset, int rowIdx, int lastBitPos) {

        // Logging failures, such as one from bits.toString(), are swallowed so that the caller's
        // IndexOutOfBoundsException is the one thrown.
        try {
            OlapLoggers.GENERAL.error("OOBE [rowIdx:" + rowIdx + "] [offset:" + offset + "] [lastBitPos:" + lastBitPos + "]") ;
            OlapLoggers.GENERAL.error("OOBE [bits: " + bits.toString() + "]") ;
        }
        catch(RuntimeException ee) {
            // ignored: logging only
        }
    }

    /**
     * Calls append directly, which unlike setBit does not send positions at or below the last set
     * bit to insert, so the bits are expected in strictly ascending order.
     */
    public static OlapConciseBitmap bitmapOf(int... bits) {

        OlapConciseBitmap bitmap = new OlapConciseBitmap() ;
        for (int bit : bits) {

            bitmap.append(bit) ;
        }

        return bitmap ;
    }
    
    /**
     * Result of a word lookup: the word (0 if none), the bit where it starts and its logical
     * index.
     */
    static final class AdvanceStruct {

        final int word;
        final int wordPos;
        final int i;

        public AdvanceStruct(int word, int wordPos, int i) {

            this.word = word;
            this.wordPos = wordPos;
            this.i = i;
        }
    }

    /**
     * Callback that rebuilds a bitmap from ranges by setting every bit of [startRowId, endRowId);
     * it never asks to stop.
     */
    public static final class SimpleBitmapConstructor implements OlapBitmapCallback {

        OlapConciseBitmap bitmap = new OlapConciseBitmap() ;

        public SimpleBitmapConstructor() { }

        @Override
        public boolean onRange(int startRowId, int endRowId) {
            for (int i = startRowId ; i < endRowId ; ++ i) {

                bitmap.setBit(i); // may append()
            }

            return true ;
        }

        public OlapBitmap getBitmap() { return bitmap ; }
    }

    /**
     * Builder whose word list puts position words at slots 32, 64, and so on, so the resulting
     * array has the layout doAdvanceToWord expects.
     */
    public static final class OlapNewBitmapBuilder extends ConciseBitmapBuilder {

        public OlapNewBitmapBuilder(int initialSize) {
            super(initialSize);
        }

        public OlapNewBitmapBuilder() { }

        @Override
        protected void resetLastWord(int newWord) {

            // check the index
            int lastPos = array.size() - 1;

            // A position word precedes the current one
            if (isPositionWord(lastPos)) {

                array.remove(lastPos) ;
                array.set(lastPos - 1, newWord) ;
            }
            // A classical word
            else {

                array.set(lastPos, newWord) ;
            }
        }

        @Override
        protected int getLastWord() {

            // An empty list gives 0; a final element in a position slot is skipped, so callers see
            // the last data word.
            if (array.isEmpty()) {

                return 0 ;
            }
            int lastPos = array.size() - 1;

            // A position word precedes the current one
            if (isPositionWord(lastPos)) {

                return array.get(lastPos - 1) ;
            }
            else {

                // A classical word
                return array.get(lastPos) ;
            }
        }

        @Override
        public void addWord(int word) {

            // the next slot may have to hold a position word
            int nextPos = array.size() ;

            // Before a data word would land in a position slot, the bit position from
            // getLastWordPos is stored there and the data word follows.
            if (isPositionWord(nextPos)) {
                // retrieve info
                int wordPos = getLastWordPos();
                array.add(wordPos) ;
            }
            // consume the data slot
            array.add(word) ;
        }

        public @Override OlapBitmap getBitmap() {

            if (array.isEmpty()) {

                return new OlapConciseBitmap() ;
            }
            else {
                // START_WORD leading slots are reserved before the words, as the array constructor
                // expects.
                int[] words = new int[array.size() + START_WORD] ;
                array.copyToArray(words, START_WORD) ;

                return instance(words, array.size() - 1, getLastBitPos()) ;
            }
        }
    }
}
