/*
 * Walks a CONCISE word collection forward for a merge and exposes, through public fields, the item
 * that covers a requested bit offset. Words are read at index 3 + position, and every 32nd
 * position holds the starting bit of the block of words after it. advanceOneStep and binarySearch
 * use those entries to skip whole blocks, then next scans word by word. State only moves forward
 * until reset, so a smaller offset just returns the current item.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

/**
 * This class represents an iteration over a bitmap
 */
public final class OlapConciseBitmapIterator4And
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
  public OlapConciseBitmapIterator4And(OlapConciseBitmapGuts array, int lastWordIndex)
  {
    this.array = array;
    this.lastWordIndex = lastWordIndex;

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

  public void reset()
  {
    blockLiteral = 0;
    nextBitPos = 0;
    nextWordIndex = 0;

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


  /**
   * Returns true once positioned on the item covering fromOffset, and false when the words run out
   * or there is no collection. nextBitPos is then the bit just past that item, or its start for a
   * literal embedded in a sequence.
   */
  public boolean next(int fromOffset)
  {
    if(array == null)
    {
      return false;
    }

    // shortcut to keep moving forward to minimize cost
    if(fromOffset < nextBitPos)
    {
      return true;
    }

    isBlock = false;
    isZeroSequence = false;
    isOneSequence = false;
    hitLiteralInSequence = false;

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
        // An offset landing exactly on a sequence that carries literal bits returns those bits as
        // a block; nextWordIndex stays on this word so later offsets re-read it and skip its run.
        if((fromOffset == bitPos) && !ConciseMaths.isSequenceWithNoBits(word))
        {
          hitLiteralInSequence = true;
          nextBitPos = bitPos;
          nextWordIndex = pos;
          isBlock = true;
          blockLiteral = ConciseMaths.getLiteral(word);
          return true;
        }
        bitPos += ConciseMaths.literalLengthMultiplication(ConciseMaths.getSequenceBlockCount(word));
        hitLiteralInSequence = false;
      }

      bitPos += 31;

      // Example: starting at bit 0 over two literals, fromOffset 40 gives 31 after the first word
      // and 62 after the second, so the second is returned with nextBitPos 62.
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

    // With block starts 1000, 2000 and 3000 at indexes 1 to 3 and fromOffset 2500, the search ends
    // with low 3, so the scan resumes after position 64 from bit 2000.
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
