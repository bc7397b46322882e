/*
 * Category member standing for exactly one tuple: its tuple iterator yields that tuple alone, it
 * has no sub-cube, and touching it touches each member of the tuple. Its name is derived from the
 * tuple's members, and its scope is taken from its parent.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

public class OlapTupleCategoryMember extends OlapAbstractCategoryMember {
   private final OlapTuple underlying;

   protected OlapTupleCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request, OlapMember parent, OlapTuple underlying) {
      // The name is built by a static helper because it must be ready before the super call.
      super(session, request, parent, getNewName(underlying));
      this.underlying = underlying;
   }

   @Override
   public OlapHierarchyScope getScope() {
      // The parent must be a category member; any other parent type makes this cast fail.
      OlapAbstractCategoryMember parent = (OlapAbstractCategoryMember) getParent();
      return parent.getScope();
   }

   private static String getNewName(OlapTuple underlying) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < underlying.getMemberCount(); i++) {
         var member = underlying.getMember(i);
         // Names are joined with hyphens, e.g. a tuple of members named France and 2020 becomes
         // France-2020.
         if (i != 0)
            builder.append("-");
         builder.append(member.getName(OlapNameContext.DEFAULT_VALUES));
      }
      return builder.toString();
   }

   @Override
   public OlapIterator<? extends OlapTuple> getTupleIterator() {
      return OlapIteratorFactory.singleton(underlying);
   }

   @Override
   public @Nullable OlapSubCubeEntity getSubCube() {
      return null;
   }

   @Override
   public void touch() {
      var memberCount = underlying.getMemberCount();
      for (int ii = 0; ii < memberCount; ii++) {
         OlapMember member = underlying.getMember(ii);
         member.touch();
      }
   }
}
