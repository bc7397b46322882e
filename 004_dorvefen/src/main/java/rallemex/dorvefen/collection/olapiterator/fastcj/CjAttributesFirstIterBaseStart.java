/*
 * Marks a base iterator that starts an attribute crossjoin as an attribute iterator. Otherwise it
 * behaves like the first iterator it copies and keeps that iterator's tuple slot, and its copies
 * stay bound to the same crossjoin.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

public class CjAttributesFirstIterBaseStart extends CjFastListFirstIterator {

  private final CjAttributesCrossjoin mainIter;

  protected CjAttributesFirstIterBaseStart(CjAttributesCrossjoin mainIter,
      CjFastListFirstIterator underlying) {
    super(underlying);
    this.mainIter = mainIter;
    this.currenTuplePos = underlying.currenTuplePos;
  }

  @Override
  public CjFastListFirstIterator newCopy() {
    return new CjAttributesFirstIterBaseStart(mainIter, this);
  }

  @Override
  public boolean isAttributeIterator() {
    return true;
  }

}
