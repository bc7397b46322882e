package rallemex.dorvefen.olap.entity.common;

import rallemex.dorvefen.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

/**
 * Ordered children of a member (or the root members of a hierarchy).
 */
public interface OlapMemberChildren {
  int size();

  boolean isEmpty();

  OlapMember get(int index);

  int indexOf(OlapMember member);

  void add(OlapMember member);

  void clear();

  void trimToSize();

  /**
   * In the list implementation this is a read-only view, so changes go through add and clear.
   */
  Iterable<OlapMember> iterable();

  /**
   * Binary search of the child whose key range [key, next child key) contains the given key (as
   * returned by the data handler getKeyValueForCompare()); null when before the first child. The
   * last child is the unknown member when hasUnknown is set and is then not searched.
   */
  @Nullable
  OlapMember binaryRangeLookupFromKey4Comp(Object keyForCompare, boolean isAsc, boolean hasUnknown);
}
