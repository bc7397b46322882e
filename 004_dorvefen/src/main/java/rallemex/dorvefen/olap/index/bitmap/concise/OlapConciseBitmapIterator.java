package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmapIterator;

/**
 * Walks the set bit positions of a CONCISE word collection in ascending order; a null collection
 * yields no bits.
 */
public final class OlapConciseBitmapIterator implements OlapBitmapIterator
{
  // the collection
  private final OlapConciseBitmapGuts words;

  // the last interesting word (used for optimization)
  private final int lastWordPos;

  // used for fast execution
  private int currWordPos;
  /**
   * Absolute bit position of the first bit covered by the current word; each literal word covers
   * 31 bits.
   */
  private int currWordStartBit;
  /**
   * Offset of the next bit to test inside the current word; for a one sequence it can run past 31
   * up to the sequence length.
   */
  private int currWordBitPos;


  /**
   * Creates a new iterator.
   *
   * @param words word collection
   */
  OlapConciseBitmapIterator(OlapConciseBitmapGuts words, int lastWordPos)
  {
    this.words = words;
    // With no words the last position is forced to -1, so next() returns -1 at once.
    this.lastWordPos = (words == null ? -1 : lastWordPos);
    reset();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    currWordPos = 0;
    currWordBitPos = 0;
    currWordStartBit = 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int next()
  {
    // go to the next word if the current has been already visited
    if(OlapConciseBitmap.isPositionWord(currWordPos)) currWordPos++;

    // is there a next word?
    if(currWordPos > lastWordPos || words == null)
    {
      return -1;
    }

    // extract the current word
    int word = words.getWord(currWordPos + 3);

    // is the current word a literal?
    if(ConciseMaths.isLiteral(word))
    {
      // look for the next "1" bit
      while(currWordBitPos < 31)
      {
        // Only the low 31 bits of a literal carry data, so the scan stops at offset 31.
        boolean isSet = (1 << currWordBitPos& word) != 0;
        if(isSet)
        {
          // The post-increment resumes the next call just after the bit being returned.
          return currWordStartBit + currWordBitPos++;
        }
        else
        {
          currWordBitPos++;
        }
      }

      // go to the next word
      currWordPos++;
      currWordBitPos = 0;
      // One literal spans 31 bits, e.g. the third literal starts at bit 62.
      currWordStartBit += 31;

      // look for the next set bit
      return next();
    }

    // is it a sequence of zeros?
    else if(ConciseMaths.isZeroSequence(word))
    {
      // A negative position means the sequence's compacted bit is clear, so nothing in this word
      // is set.
      int bitPos = ConciseMaths.getSequenceBitPos(word);
      int bit = currWordStartBit + bitPos;

      currWordStartBit += ConciseMaths.wordLength(word);
      currWordBitPos = 0;
      currWordPos++;

      // possible values for the LSB "compacted" bit
      if(bitPos >= 0)
      {
        return bit;
      }

      // compacted bit value is "0", so consider
      // bit value of the next word
      else
      {
        return next();
      }
    }

    // it is a sequence of ones.
    else
    {
      return handleOne(word);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int moveTo(int lookupPos)
  {
    if(words == null)
    {
      return -1;
    }

    // restart from the beginning when moving backward
    if(lookupPos <= currWordStartBit)
    {
      reset();
    }

    // Every 32nd word holds the bit position of its block, so this is the next block header after
    // the current word.
    int nextPosition = (currWordPos << 5) + 32;

    int word = 0;

    // The jump through block headers is taken only when a later header is still at or below the
    // target.
    if(nextPosition < lastWordPos && lookupPos >= words.getWord(3 + nextPosition))
    {
      OlapConciseBitmap.AdvanceStruct struct = OlapConciseBitmap.advanceToWord(words, nextPosition, lookupPos);

      word = struct.word;
      currWordStartBit = struct.wordPos;
      currWordPos = struct.i;
      currWordBitPos = 0;
    }
    else
    {
      // Slow method scans word by word
      while(currWordPos <= lastWordPos)
      {
        word = words.getWord(3 + currWordPos);
        int wordLength = ConciseMaths.wordLength(word);
        if(currWordStartBit + wordLength > lookupPos)
        {
          break;
        }
        currWordBitPos = 0;
        currWordStartBit += wordLength;
        currWordPos++;
      }
      if(currWordPos > lastWordPos)
      {
        return -1;
      }
    }
    // the word is not a sequence of "1": iterate until the requested value is reached
    int nextBit;
    // Inside a one sequence every bit is set, so the target itself is the answer; other words need
    // stepping with next().
    if(!ConciseMaths.isOneSequence(word))
    {
      do
      {
        nextBit = next();
        // Early return
        if(nextBit == -1)
        {
          return -1;
        }
      } while(lookupPos > nextBit);
      return nextBit;
    }

    // the word is a sequence of "1"
    currWordBitPos = lookupPos - currWordStartBit + 1;
    return lookupPos;
  }

  /**
   * Finds the next set position in a one sequence
   */
  private int handleOne(int word)
  {
    // finish consuming the current literal
    if(currWordBitPos < 31)
    {
      // A one sequence may carry a literal in its first 31 bits, which is consumed before the run
      // itself.
      int asLiteral = ConciseMaths.getLiteral(word);

      // look for the next "1" bit
      while(currWordBitPos < 31)
      {
        boolean isSet = (1 << currWordBitPos& asLiteral) != 0;
        if(isSet)
        {
          return currWordStartBit + currWordBitPos++;
        }
        else
        {
          currWordBitPos++;
        }
      }
    }

    // finish consuming the sequence
    int sequenceLength = ConciseMaths.wordLength(word);
    // Positions from 31 up to the sequence length are all set.
    if(currWordBitPos < sequenceLength)
    {
      return currWordStartBit + currWordBitPos++;
    }

    // go to the next word
    currWordStartBit += sequenceLength;
    currWordBitPos = 0;
    currWordPos++;

    // get the next '1' bit
    return next();
  }

}
