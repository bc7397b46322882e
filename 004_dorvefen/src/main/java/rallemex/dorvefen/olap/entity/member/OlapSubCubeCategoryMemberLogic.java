/*
 * Category member logic whose tuples come from a sub-cube: each of the sub-cube's tuple sets is
 * walked in turn, and its tuples are handed to the callback together with that set's index. When
 * the sub-cube is the others kind, dimensionality is collected from its entities directly instead
 * of through the inherited calculation.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.collection.CdActionEx;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeOthersEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

public class OlapSubCubeCategoryMemberLogic extends OlapAbstractCategoryMemberLogic {
   private final OlapSubCubeEntity subCube;

   public OlapSubCubeCategoryMemberLogic(OlapCategoryMember categoryMember, OlapSubCubeEntity subCube) {
      super(categoryMember);
      this.subCube = subCube;
   }

   @Override
   public OlapSubCubeEntity getSubCube() {
      return subCube;
   }

   /**
    * Returns false because the sub-cube's sets are not required to share one dimensionality.
    */
   @Override
   protected boolean sameTupleSetDimensionality() {
      return false;
   }

   @Override
   protected void forEachTupleSet(CdActionEx<OlapTuple> apply) {
      subCube.forEachSet(new CdActionEx<>() {
         @Override
         public boolean apply(int idx, OlapTupleSet<?> set) {
            var iter = (OlapIterator<? extends OlapTuple>) set.getIterator(false);

            // Resets before walking so that a previously used iterator starts again from its first
            // tuple.
            iter.reset();

            for (OlapTuple item; (item = iter.next()) != null; ) {
               // idx is the set index, so all tuples of one set share it; a false from the
               // callback stops this set and returns false to forEachSet.
               if (!apply.apply(idx, item))
                  return false;
            }

            return true;
         }
      });
   }

   @Override
   public boolean isOther() {
      return subCube instanceof OlapSubCubeOthersEntity;
   }

   @Override
   protected void calculateDimensionality() {
      if (!isOther()) {
         super.calculateDimensionality();
      } else {
         // Tuples are recorded directly, tuple sets are expanded tuple by tuple, null entities are
         // skipped and any other entity kind throws.
         for (OlapNonScalarEntity entity : subCube.getEntities(categoryMember)) {
            if (entity instanceof OlapTuple) {
               OlapTuple olapTuple = (OlapTuple) entity;
               categoryMember.setFactDimensionality(olapTuple);
            } else if (entity instanceof OlapTupleSet) {
               OlapTupleSet tSet = (OlapTupleSet) entity;
               OlapIterator<OlapTuple> iter = (OlapIterator<OlapTuple>) tSet.getIterator(false);

               iter.reset();

               for (OlapTuple tuple; (tuple = iter.next()) != null; ) {
                  categoryMember.setFactDimensionality(tuple);
               }
            } else if (entity != null) {
               throw new CdShouldNotBeHereProgrammingException(entity.getFriendlyTypeName());
            }
         }
      }

   }
}
