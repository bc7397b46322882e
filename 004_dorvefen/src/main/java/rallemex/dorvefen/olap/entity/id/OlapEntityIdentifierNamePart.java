package rallemex.dorvefen.olap.entity.id;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

/**
 * [name] part: matches the entities with that name (ignoring case).
 */
public class OlapEntityIdentifierNamePart extends OlapEntityIdentifierPart {
  private static final long serialVersionUID = 1L;

  private static final String ALL = "All";

  private final String name;

  public OlapEntityIdentifierNamePart(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String asName() {
    return name;
  }

  /**
   * [All] names the all member of a hierarchy, whatever its name (e.g. [Geo].[Geo].[All]).
   */
  @Override
  public boolean isAll() {
    // Ignores case, so a name part reading all, ALL or All counts as the all member.
    return OlapCaseInsensitiveName.equals(ALL, name);
  }

  @Override
  public String asMdxString() {
    // Name parts are escaped here, unlike key values, which are written as stored.
    return "[" + CdMdxUtils.escape(name) + "]";
  }

  @Override
  public boolean isIdentifying(OlapNameContext nameContext, OlapMember member) {
    // Matching ignores case, while equals and hashCode compare the exact name.
    return OlapCaseInsensitiveName.equals(name, member.getName(nameContext));
  }

  @Override
  public boolean isIdentifying(OlapNameContext nameContext, OlapLevel level) {
    return OlapCaseInsensitiveName.equals(name, level.getName(nameContext));
  }

  @Override
  public boolean isIdentifying(OlapNameContext nameContext, OlapHierarchy hierarchy) {
    return OlapCaseInsensitiveName.equals(name, hierarchy.getName(nameContext));
  }

  @Override
  public boolean isIdentifying(OlapNameContext nameContext, OlapDimension dimension) {
    return OlapCaseInsensitiveName.equals(name, dimension.getName(nameContext));
  }

  @Override
  public boolean equals(Object o) {
    // Case sensitive, unlike the isIdentifying methods.
    return o instanceof OlapEntityIdentifierNamePart other && name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
