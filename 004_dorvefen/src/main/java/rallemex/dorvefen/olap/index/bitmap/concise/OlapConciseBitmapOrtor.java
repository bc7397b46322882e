/*
 * Computes the OR of a list of CONCISE bitmaps. Each bitmap is wrapped in an
 * OlapConciseBitmapIterator4Or, and a round-robin merge walks them in bit order. It reports runs
 * of ones through onRange and 31-bit literal blocks through onBlock to a callback that builds the
 * result. Longer lists are merged in groups whose results are promoted level by level, so no
 * single merge takes more than MAX_BATCH_SIZE inputs.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapAbstractOrtor;
import rallemex.dorvefen.request.request.DorveFenRequest;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * OR operator over bitmaps using the CONCISE encoding scheme.
 */
public final class OlapConciseBitmapOrtor extends OlapAbstractOrtor
{
  static final int MAX_BATCH_SIZE = 10;
  /**
   * This public mutable switch chooses the path: true merges in batches, false runs one merge over
   * every bitmap into a SimpleBitmapConstructor.
   */
  public static boolean CONSTRUCTOR = true;

  @Override
  protected OlapBitmap doApply()
  {
    if(CONSTRUCTOR)
    {
      return applyOnBitmaps(getBitmapsForApply());
    }
    else
    {
      OlapConciseBitmap.SimpleBitmapConstructor constructor = new OlapConciseBitmap.SimpleBitmapConstructor();
      applyOnBitmaps(constructor, getBitmapsForApply());
      return constructor.getBitmap();
    }
  }

  /**
   * Results of full batches are carried like digits. With 100 bitmaps, for example, each
   * ten-bitmap batch adds one result to level 0, and the tenth batch fills that level, which is
   * merged and its result put on level 1. Empty results are dropped.
   */
  private static OlapBitmap applyOnBitmaps(List<OlapBitmap> bitmaps)
  {
    OlapBitmap computedBitmap;

    if(bitmaps.size() <= MAX_BATCH_SIZE)
    {
      computedBitmap = computeBatchBitmap(bitmaps);
      return computedBitmap;
    }

    // Compute components bitmaps
    List<List<OlapBitmap>> computedBitmaps = new ArrayList<List<OlapBitmap>>();
    List<OlapBitmap> batch = new ArrayList<OlapBitmap>();

    for(int ii=0; ii<bitmaps.size(); ii++)
    {
      batch.add(bitmaps.get(ii));

      if(batch.size() >= MAX_BATCH_SIZE)
      {
        computedBitmap = computeBatchBitmap(batch);

        if(computedBitmap.isNoEmpty())
        {
          int level = 0;
          while(true)
          {
            List<OlapBitmap> newBatch;

            if(computedBitmaps.size() <= level)
            {
              newBatch = new ArrayList<OlapBitmap>(MAX_BATCH_SIZE);
              computedBitmaps.add(newBatch);
            }
            else
            {
              newBatch = computedBitmaps.get(level);
            }

            newBatch.add(computedBitmap);

            if(newBatch.size() < MAX_BATCH_SIZE)
            {
              break;
            }

            computedBitmap = computeBatchBitmap(newBatch);
            level++;
          }
        }
      }
    }

    if(!batch.isEmpty())
    {
      // The leftover partial batch is merged first; since computeBatchBitmap clears batch before
      // returning, batch then holds just that result.
      batch.add(computeBatchBitmap(batch));
    }

    for(List<OlapBitmap> computedBitmap1 : computedBitmaps)
    {
      if(!computedBitmap1.isEmpty())
      {
        batch.addAll(computedBitmap1);
        // Each level holds fewer than MAX_BATCH_SIZE results here, so with the carried result a
        // merge never exceeds that size and leaves one bitmap in batch.
        batch.add(computeBatchBitmap(batch));
      }
    }

    if(batch.isEmpty())
    {
      // Every batch result was empty, so the OR is empty.
      return new OlapConciseBitmap();
    }

    return applyOnBitmaps(batch);
  }

  /**
   * Returns the single element itself or merges several into an OlapNewBitmapBuilder, and clears
   * the list afterwards, which the callers rely on; an empty list is an internal error.
   */
  private static OlapBitmap computeBatchBitmap(List<OlapBitmap> batch)
  {
    OlapBitmap batchBitmap;
    int size = batch.size();

    if(size == 0)
    {
      throw new RuntimeException("internal error : empty OR batch");
    }
    if(size == 1)
    {
      batchBitmap = batch.get(0);
    }
    else
    {
      OlapConciseBitmap.OlapNewBitmapBuilder constructor = new OlapConciseBitmap.OlapNewBitmapBuilder();
      applyOnBitmaps(constructor, batch);
      batchBitmap = constructor.getBitmap();
    }

    batch.clear();
    return batchBitmap;
  }

  private static void applyOnBitmaps(
    OlapBitmapCallback callback,
    List<OlapBitmap> bitmaps)
  {
    int iterArraySize = bitmaps.size();
    ArrayList<OlapConciseBitmapIterator4Or> iterArray = new ArrayList<OlapConciseBitmapIterator4Or>(iterArraySize);

    for(int i=0; i<iterArraySize; i++)
    {
      iterArray.add(new OlapConciseBitmapIterator4Or((OlapConciseBitmap)bitmaps.get(i)));
    }

    applyOnBitmaps(callback, iterArray);
  }

  public static void applyOnBitmaps(
    OlapBitmapCallback callback,
    OlapConciseBitmap bitmap1,
    OlapConciseBitmap bitmap2)
  {
    ArrayList<OlapConciseBitmapIterator4Or> iterArray = new ArrayList<OlapConciseBitmapIterator4Or>(2);

    iterArray.add(new OlapConciseBitmapIterator4Or(bitmap1));
    iterArray.add(new OlapConciseBitmapIterator4Or(bitmap2));

    applyOnBitmaps(callback, iterArray);
  }

  /**
   * startPos is the bit being decided, block ORs this round's literals starting from
   * Integer.MIN_VALUE, and startOneSeq to endOneSeq is a pending run of ones. A round ends when
   * arrayIndex wraps to 0.
   */
  private static void applyOnBitmaps(
    OlapBitmapCallback callback,
    ArrayList<OlapConciseBitmapIterator4Or> iterArray)
  {
    // the current item
    boolean isBlock = false;
    int block = Integer.MIN_VALUE;

    int arrayIndex = 0;
    int startPos = 0;
    int startOneSeq = -1;
    int endOneSeq = -1;
    int nextWordStart = Integer.MAX_VALUE;

    OlapConciseBitmap and = new OlapConciseBitmap();
    and.apply(new OlapBitmapCallback()
                {
                  @Override
                  public boolean onRange(int startRowId, int endRowId)
                  {
                    return false;
                  }
                });

    OUTER:
    while(true)
    {
      OlapConciseBitmapIterator4Or bitIter = iterArray.get(arrayIndex);
      if(startPos >= bitIter.nextBitPos && !bitIter.next(startPos))
      {
        iterArray.remove(arrayIndex);
        if(iterArray.isEmpty())
        {
          // flush the pending range of ones
          if(startOneSeq != -1)
          {
            callback.onRange(startOneSeq, endOneSeq);
          }
          break OUTER;
        }
        else
        {
          arrayIndex = (arrayIndex >= iterArray.size() ? 0 : arrayIndex);
          continue;
        }
      }

      arrayIndex += 1;
      arrayIndex = (arrayIndex >= iterArray.size() ? 0 : arrayIndex);
      int currentEndOneSeq = -1;

      if(bitIter.isZeroSequence)
      {
        // a range of zero bits adds nothing to the OR
        nextWordStart = Math.min(nextWordStart, bitIter.nextBitPos);

        if(arrayIndex != 0)
        {
          continue;
        }
      }
      else if(bitIter.isBlock)
      {
        // Blocks are terminated by a bit/position to process
        isBlock = true;

        // add the literal to the current row
        block |= bitIter.blockLiteral;
        // All 32 bits set after the OR means this word is all ones, so it is handled as a run.
        if(block == 0xFFFFFFFF)
        {
          currentEndOneSeq = bitIter.nextBitPos;
        }

        // For a literal embedded in a sequence, nextBitPos is its start, so 31 is added to get its
        // end.
        nextWordStart = Math.min(nextWordStart, bitIter.nextBitPos + (bitIter.hitLiteralInSequence ? 31 : 0));
      }
      else
      {
        // isOneSequence: 1 | x = 1
        currentEndOneSeq = bitIter.nextBitPos;
        nextWordStart = Math.min(nextWordStart, bitIter.nextBitPos);
      }

      if(currentEndOneSeq != -1)
      {
        isBlock = false;
        block = Integer.MIN_VALUE;
        // A run of ones overrides any partial block: the run opens at startPos if none is pending,
        // startPos jumps to its end, and the round restarts from the first iterator there.
        startOneSeq = (startOneSeq == -1 ? startPos : startOneSeq);
        startPos = endOneSeq = currentEndOneSeq + (bitIter.hitLiteralInSequence ? 31 : 0);
        arrayIndex = 0;
      }
      else if(arrayIndex == 0)
      {
        // At the end of a round, after the cancellation check, the pending run is flushed before
        // the block so that ranges reach the callback in ascending order; a false return stops the
        // merge.
        DorveFenRequest.assertNotCancelled(null);

        // add current word to the bitmap under construction and step forward
        if(endOneSeq != -1 && !callback.onRange(startOneSeq, endOneSeq))
        {
          break OUTER;
        }
        // A block still equal to Integer.MIN_VALUE gained no bits from the OR and is skipped;
        // otherwise it covers 31 bits from startPos.
        if(isBlock)
        {
          // boolean block
          if(block != Integer.MIN_VALUE && !callback.onBlock(startPos, block))
          {
            break OUTER;
          }
          startPos += 31;
        }
        else
        {
          // Only zero sequences were seen, so skip to the nearest of their ends.
          startPos = nextWordStart;
        }

        // clear bits for following steps
        isBlock = false;
        block = Integer.MIN_VALUE;
        startOneSeq = -1;
        endOneSeq = -1;
        nextWordStart = Integer.MAX_VALUE;
      }
    }
  }

  @Override
  public void add(@Nullable OlapBitmap bitmap)
  {
    addForOr(bitmap);
  }
}
