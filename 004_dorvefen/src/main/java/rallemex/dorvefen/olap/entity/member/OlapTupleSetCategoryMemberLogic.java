/*
 * Category member logic backed by one tuple iterator whose tuples all share a dimensionality.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.collection.CdActionEx;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

public class OlapTupleSetCategoryMemberLogic extends OlapAbstractCategoryMemberLogic {
   /**
    * The same iterator instance is returned by getTupleIterator and reset by forEachTupleSet, so
    * both share its position.
    */
   private final OlapIterator<? extends OlapTuple> iterator;

   public OlapTupleSetCategoryMemberLogic(OlapCategoryMember categoryMember, OlapIterator<? extends OlapTuple> iterator) {
      super(categoryMember);
      this.iterator = iterator;
   }

   @Override
   public OlapIterator<? extends OlapTuple> getTupleIterator() {
      return iterator;
   }

   @Override
   protected boolean sameTupleSetDimensionality() {
      return true;
   }

   @Override
   protected void forEachTupleSet(CdActionEx<OlapTuple> apply) {
      iterator.reset();
      int idx = 0;
      for (OlapTuple tuple; (tuple = iterator.next()) != null; ) {
         // Unlike the sub-cube logic, idx counts tuples as 0, 1, 2 and so on; a false from the
         // callback ends the walk.
         if (!apply.apply(idx++, tuple))
            return;
      }
   }

   @Override
   public boolean isOther() {
      return false;
   }
}
