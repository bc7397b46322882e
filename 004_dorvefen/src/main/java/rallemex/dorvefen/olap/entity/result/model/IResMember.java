/*
 * Describes a result-side member that is also a result tuple. It narrows the hierarchy, level and
 * parent getters to result types, and adds name and caption lookup through an OlapNameContext, a
 * key, cell and member property access, a drilldown child count and an ancestor test.
 */
package rallemex.dorvefen.olap.entity.result.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IResMember extends IMember, IResTuple {
  @Override
  IResHierarchy getHierarchy();

  @Override
  IResLevel getLevel();

  @Override
  @Nullable
  IResMember getParent();

  @Nullable IResMemberKey getKey();

  String getCaption(Locale locale, OlapNameContext nameContext);

  String getName(OlapNameContext nameContext);

  String getUniqueName(OlapNameContext nameContext);

  int getChildrenCountForDrilldown(OlapCalculatedMemberManager calculatedMemberManager, @Nullable OlapMemberFilter filter);

  @Nullable OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property);

  /**
   * The filter-aware overload may return null, while the one-argument form below is not marked
   * nullable.
   */
  @Nullable OlapScalarEntity getPropertyValue(@Nullable OlapMemberFilter baseFilter, String name);

  OlapScalarEntity getPropertyValue(String name);

  boolean isAncestor(IResMember thisMember);

  /**
   * Defaults to false, so any implementation that is an All member has to override it.
   */
  @Override
  @SuppressWarnings("RedundantMethodOverride")
  default boolean isAll() {
    return false;
  }
}
