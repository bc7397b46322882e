package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

/**
 * Child of a category member created for one member of its formula (ADD_CHILDREN): it stands for
 * that (underlying) member.
 */
public class OlapMemberCategoryMember extends OlapAbstractCategoryMember {
  private final OlapMember underlying;

  protected OlapMemberCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request, OlapMember parent, OlapMember underlying) {
    super(session, request, parent, underlying.getName(OlapNameContext.DEFAULT_VALUES));
    this.underlying = underlying;
  }

  @Override
  public OlapHierarchyScope getScope() {
    // The cast requires the parent to be a category member; the scope is that of the category, not
    // of the underlying member.
    OlapAbstractCategoryMember parent = (OlapAbstractCategoryMember) getParent();
    return parent.getScope();
  }

  @Override
  public boolean isUnderlyingMember() {
    return true;
  }

  @Override
  public OlapMember getUnderlyingMember() {
    return underlying;
  }

  @Override
  public OlapIterator<? extends OlapTuple> getTupleIterator() {
    // The only tuple is the underlying member itself, so evaluation sees that member and not this
    // child.
    return OlapIteratorFactory.singleton(underlying);
  }

  @Override
  public void touch() {
    // Touching goes to the underlying member, which carries the state that matters.
    underlying.touch();
  }
}
