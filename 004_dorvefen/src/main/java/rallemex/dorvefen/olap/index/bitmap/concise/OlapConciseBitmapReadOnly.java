/*
 * Wraps an existing word collection as a bitmap whose setBit and appendBits throw
 * CdDoNotCallMeProgrammingException; other methods are inherited.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

/**
 * Read-only compressed bitmap using CONCISE encoding scheme.
 */
public class OlapConciseBitmapReadOnly extends OlapConciseBitmap
{
  /**
   * An empty read-only bitmap
   */
  public static final OlapConciseBitmapReadOnly EMPTY = new OlapConciseBitmapReadOnly();

  public OlapConciseBitmapReadOnly(OlapConciseBitmapGuts word)
  {
    super(word);
  }

  /**
   * Backs EMPTY and relies on the superclass no-argument constructor.
   */
  private OlapConciseBitmapReadOnly()
  {
  }

  @Override
  public void setBit(int pos)
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public void appendBits(OlapBitSet bits, int offset)
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  /**
   * Returns this same instance instead of building a compacted one.
   */
  @Override
  public OlapConciseBitmapReadOnly compact()
  {
    return this;
  }
}
