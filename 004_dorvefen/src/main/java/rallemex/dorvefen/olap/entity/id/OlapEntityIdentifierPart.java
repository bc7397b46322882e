package rallemex.dorvefen.olap.entity.id;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * One part of an MDX identifier: a name ([xxx]) or a key (&amp;[xxx]).
 */
public abstract class OlapEntityIdentifierPart implements Serializable {
  private static final long serialVersionUID = 1L;

  public boolean isAll() {
    return false;
  }

  public boolean isKey() {
    return false;
  }

  /**
   * The name of a name part; null for the other parts.
   */
  @Nullable
  public String asName() {
    return null;
  }

  public abstract String asMdxString();

  /**
   * Only matching a member is required. Matching a level, hierarchy or dimension defaults to
   * false, so key parts never name those.
   */
  public abstract boolean isIdentifying(OlapNameContext nameContext, OlapMember member);

  public boolean isIdentifying(OlapNameContext nameContext, OlapLevel level) {
    return false;
  }

  public boolean isIdentifying(OlapNameContext nameContext, OlapHierarchy hierarchy) {
    return false;
  }

  public boolean isIdentifying(OlapNameContext nameContext, OlapDimension dimension) {
    return false;
  }

  @Override
  public String toString() {
    // The part as written in MDX, e.g. [Geo] or &[2010].
    return asMdxString();
  }
}
