package rallemex.dorvefen.olap.entity.scalar;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * Non scalar MDX values (members, tuples, sets, levels, hierarchies, dimensions, options ...).
 */
public interface OlapNonScalarEntity extends OlapEntity {
  boolean isScoping(OlapMember member);

  boolean isScoping(OlapHierarchy hierarchy);

  OlapEntityType getEntityType();

  /**
   * Throws OlapTruncatedString when truncate is set and the text grows past maxSize.
   */
  String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString;

  /**
   * With truncate false and maxSize -1, no size limit applies.
   */
  default String toMdxString(OlapNameContext nameContext) {
    return toMdxString(nameContext, false, -1);
  }
}
