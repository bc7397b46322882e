package rallemex.dorvefen.olap.entity;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * Node of the member tree (hierarchy for the root members, member otherwise), navigable by child
 * position.
 */
public interface IOlapEntityWithChildren {
  /**
   * Null for the hierarchy; for a root member, its hierarchy.
   */
  @Nullable
  IOlapEntityWithChildren getEntityWithChildrenParent();

  int getChildrenCount();

  OlapMember getChild(int position);

  /**
   * The tuple filter may be null, and the returned position is counted among this node's children.
   */
  int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child);
}
