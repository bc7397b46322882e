/*
 * Represents a member that can never have children: every child count is zero, child iterators are
 * empty and child lookups return null. Positional child access and adding children throw
 * CdDoNotCallMeProgrammingException. Its base bitmap is computed on demand as a read-only
 * singleton holding its own uniqueHierarchyMemberIndex, so it asks for no stored bitmap at member
 * level. Construction passes straight to OlapMember; the short form uses no parent, and the long
 * form also takes property values.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapTerminalMember extends OlapMember {
   protected OlapTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key) {
      super(context, level, parent, name, key);
   }

   protected OlapTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable String name, @Nullable OlapMemberKey key) {
      this(context, level, null, name, key);
   }

   protected OlapTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
      super(context, level, parent, name, key, propertiesValues);
   }

   @Override
   protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
      return false;
   }

   @Override
   public OlapBitmap getBaseMemberBitmap() {
      return OlapBitmapFactory.createSingletonBitmapReadOnly(uniqueHierarchyMemberIndex);
   }

   @Override
   public boolean isAll() {
      return false;
   }

   @Override
   public int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child) {
      throw new CdDoNotCallMeProgrammingException();
   }

   @Override
   protected boolean wantsAddToParent() {
      return true;
   }

   @Override
   public boolean isLeaf() {
      return true;
   }

   /**
    * Leaf in MDX terms whatever filter applies, matching isLeaf.
    */
   @Override
   public boolean isMdxLeaf(@Nullable OlapMemberFilter tupleFilter) {
      return true;
   }

   @Override
   public int getChildrenCount() {
      return 0;
   }

   @Override
   public int getChildrenCount(@Nullable OlapMemberFilter filter) {
      return 0;
   }

   @Override
   public int getChildrenCountForDrilldown(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter filter) {
      return 0;
   }

   @Override
   public @Nullable OlapMember getFirstChild(@Nullable OlapMemberFilter tupleFilter) {
      return null;
   }

   @Override
   public @Nullable OlapMember getLastChild(@Nullable OlapMemberFilter tupleFilter) {
      return null;
   }

   @Override
   public @Nullable OlapMember getLastChildR(@Nullable OlapMemberFilter tupleFilter) {
      return null;
   }

   /**
    * A childless member has no valid child position, so positional access throws rather than
    * return null as the first and last child lookups do.
    */
   @Override
   public OlapMember getChild(int pos) {
      throw new CdDoNotCallMeProgrammingException();
   }

   @Override
   public @Nullable OlapMember getChildAtPosition(@Nullable OlapMemberFilter tupleFilter, int pos) {
      throw new CdDoNotCallMeProgrammingException();
   }

   @Override
   public OlapIterator<OlapMember> getChildren(@Nullable OlapMemberFilter tupleFilter) {
      return OlapIteratorFactory.empty();
   }

   /**
    * Delegates to getChildren, so calculated members from the manager are never added and the
    * result is always empty.
    */
   @Override
   public OlapIterator<OlapMember> getChildrenForMdxFunction(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter tupleFilter) {
      return getChildren(tupleFilter);
   }

   /**
    * Descendants reduce to the member itself: withThis true gives a one-element iterator of this,
    * false an empty one; maxLevel and the filter play no part.
    */
   @Override
   public OlapIterator<OlapMember> getChildrenR(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel maxLevel, boolean withThis) {
      return withThis ? OlapIteratorFactory.singleton(this) : OlapIteratorFactory.empty();
   }

   @Override
   public OlapMember addChild(OlapBuilderContext context, OlapMember child) {
      throw new CdDoNotCallMeProgrammingException();
   }

   @Override
   public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
      throw new CdDoNotCallMeProgrammingException();
   }

   @Override
   public @Nullable OlapMember unfilteredLookupMemberByName(OlapNameContext nameContext, String name) {
      return null;
   }

   /**
    * Any key falls in this member's range, so the lookup ends here and returns this whatever the
    * key or level.
    */
   @Override
   public OlapMember lookupMemberByRange(Object keyForCompare, @Nullable OlapLevel level) {
      return this;
   }

   /**
    * Nothing is checked and no error is reported, so the remaining error budget comes back
    * unchanged, e.g. 5 in gives 5 out.
    */
   @Override
   public int validateIndexingByRange(OlapBuilderErrorManager errorManager, int errorsToStop, OlapMemberKey beginInterval, OlapMemberKey endInterval) {
      return errorsToStop;
   }

   /**
    * The member is its own only generation: generation 0 is true, while 1 or any other value is
    * false.
    */
   @Override
   public boolean isMdxGeneration(@Nullable OlapMemberFilter tupleFilter, int generation) {
      return generation == 0;
   }

   /**
    * Has nothing to do, since no children exist.
    */
   @Override
   public void removeChildren() {

   }

   @Override
   public @Nullable OlapMember lookupChildByNameIgnoreCase(String childName) {
      return null;
   }

   @Override
   public @Nullable OlapMember lookupChildByKeyValue(OlapLevel keyLevel, Object keyValue) {
      return null;
   }

   /**
    * Counts the member itself, giving 1 rather than 0 as a leaf's descendant count.
    */
   @Override
   public long getDescendantsCount() {
      return 1;
   }

   @Override
   public @Nullable OlapMember lookupChildByMdxIdentifier(OlapNameContext nameContext, OlapMemberFilter permissions, Predicate<OlapMember> matcher) {
      return null;
   }
}
