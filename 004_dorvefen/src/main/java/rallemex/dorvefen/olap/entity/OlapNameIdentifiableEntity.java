package rallemex.dorvefen.olap.entity;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.Locale;

/**
 * Entity known by a name, a unique (MDX) name and a localized caption.
 */
public interface OlapNameIdentifiableEntity {
  String getName(OlapNameContext nameContext);

  /**
   * Every name depends on the naming context, and the calculated member managers compare unique
   * names under OlapNameContext.DEFAULT_VALUES.
   */
  String getUniqueName(OlapNameContext nameContext);

  String getCaption(Locale locale, OlapNameContext nameContext);

  OlapEntityType getEntityType();

  boolean isScoping(OlapMember member);

  boolean isScoping(OlapHierarchy hierarchy);
}
