package rallemex.dorvefen.olap.entity.cmember;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The calculated members visible from somewhere (statement, session, cube, schema).
 */
public interface IOlapCalculatedMembers {
  /**
   * Null when no calculated member matches the identifier.
   */
  @Nullable
  OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier identifier);

  /**
   * OlapCalculatedMemberManager returns a copy in declaration order, with hidden members included.
   */
  List<OlapMember> getCalculatedMembers();

  /**
   * The visible calculated members accepted by the filter (all visible ones when null).
   */
  List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter filter);
}
