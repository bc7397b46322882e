/*
 * Performs the same forward walk as OlapConciseBitmapIterator4And, but is built from a bitmap for
 * the multi-way OR merge in OlapConciseBitmapOrtor, which reads nextBitPos and the item flags
 * after each next call. A null word collection gives lastWordIndex -1, so next finds no words and
 * returns false. There is no reset, so each instance serves one pass.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

/**
 * This class represents an iteration over a bitmap
 */
public final class OlapConciseBitmapIterator4Or
{
  // the collection
  private final OlapConciseBitmapGuts array;
  private final int lastWordIndex;

  // the current item
  public boolean isBlock;
  public int blockLiteral;
  public int nextBitPos;
  public boolean isOneSequence;
  public boolean isZeroSequence;
  public boolean hitLiteralInSequence;

  // used for fast execution
  private int nextWordIndex;
  private int nextBlockPos;
  private int nextBlockBitPos;

  /**
   * Creates a new iterator.
   *
   */
  public OlapConciseBitmapIterator4Or(OlapConciseBitmap bitmap)
  {
    this(bitmap.words);
  }

  private OlapConciseBitmapIterator4Or(OlapConciseBitmapGuts array)
  {
    this.array = array;
    this.lastWordIndex = (array == null ? -1 : array.getLastWordArrayPos());

    // With lastWordIndex at most 32, MAX_VALUE disables the block jump; otherwise the starting bit
    // stored at position 32 becomes the first jump threshold.
    if(lastWordIndex <= 32)
    {
      nextBlockPos = -1;
      nextBlockBitPos = Integer.MAX_VALUE;
    }
    else
    {
      nextBlockPos = 32;
      nextBlockBitPos = array.getWord(3 + nextBlockPos);
    }
  }

  public boolean next(int fromOffset)
  {
    // shortcut to keep moving forward to minimize cost
    if(fromOffset < nextBitPos)
    {
      // The current item still covers fromOffset, so the fields stay unchanged.
      return true;
    }

    isBlock = false;
    isZeroSequence = false;
    isOneSequence = false;
    hitLiteralInSequence = false;

    // Once fromOffset reaches the next block's start, step onto that block, and binary search if
    // the block after it starts no later than fromOffset.
    if(fromOffset >= nextBlockBitPos)
    {
      if(advanceOneStep(fromOffset))
      {
        binarySearch(fromOffset);
      }
    }

    int bitPos = nextBitPos;
    for(int pos=nextWordIndex; pos<=lastWordIndex; pos++)
    {
      int word = array.getWord(3 + pos);
      boolean isSequence = ConciseMaths.isSequence(word);

      if(isSequence)
      {
        if((fromOffset == bitPos) && !ConciseMaths.isSequenceWithNoBits(word))
        {
          hitLiteralInSequence = true;
          nextBitPos = bitPos;
          nextWordIndex = pos;
          isBlock = true;
          blockLiteral = ConciseMaths.getLiteral(word);
          return true;
        }
        // A sequence adds its block count through literalLengthMultiplication, on top of the 31
        // bits that every word adds below.
        bitPos += ConciseMaths.literalLengthMultiplication(ConciseMaths.getSequenceBlockCount(word));
        hitLiteralInSequence = false;
      }

      bitPos += 31;

      if(bitPos > fromOffset)
      {
        nextBitPos = bitPos;
        nextWordIndex = pos + 1;

        if(isSequence)
        {
          isOneSequence = ConciseMaths.isOneSequence(word);
          isZeroSequence = !isOneSequence;
        }
        else
        {
          isBlock = true;
          blockLiteral = word;
        }

        return true;
      }
    }

    return false;
  }

  // modified "binarySearch" to find nextBlockPos and nextBlockBitPos
  private void binarySearch(int fromOffset)
  {
    // Searches block indexes (position >> 5) for the last block starting at or before fromOffset;
    // low begins at a block that advanceOneStep already found qualifying.
    int low = nextBlockPos >> 5;
    int high = lastWordIndex >> 5;
    int midVal, mid = low + ((high - low) >>> 5);

    for(; low <= high; mid = (low + high) >>> 1)
    {
      midVal = array.getWord(3 + (mid << 5));

      if(midVal < fromOffset)
      {
        low = mid + 1;
      }
      else if(midVal > fromOffset)
      {
        high = mid - 1;
      }
      else
      {
        low = mid + 1;
        break;
      }
    }

    nextBlockPos = ((low - 1) << 5);
    nextBlockBitPos = array.getWord(3 + nextBlockPos);
    nextBitPos = nextBlockBitPos;
    nextWordIndex = nextBlockPos + 1;
    nextBlockPos += 32;

    if(nextBlockPos > lastWordIndex)
    {
      nextBlockBitPos = Integer.MAX_VALUE;
    }
    else
    {
      nextBlockBitPos = array.getWord(3 + nextBlockPos);
    }
  }

  /**
   * Returns false past the last word and sets the threshold to MAX_VALUE, so later calls only
   * scan.
   */
  private boolean advanceOneStep(int fromOffset)
  {
    nextBitPos = nextBlockBitPos;
    nextWordIndex = nextBlockPos + 1;
    nextBlockPos += 32;

    if(nextBlockPos > lastWordIndex)
    {
      nextBlockBitPos = Integer.MAX_VALUE;
      return false;
    }

    nextBlockBitPos = array.getWord(3 + nextBlockPos);
    return nextBlockBitPos <= fromOffset;
  }
}
