package rallemex.dorvefen.olap.entity.result.model;

import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a select-like statement as seen by the renderers (GVI, XMLA ...).
 */
public interface IResStatementDataSet {
  String getKind();

  boolean isReportingMF();

  OlapMemberFilter getSchemaPermissionsDimensionFilter();

  OlapCalculatedMemberManager getCalcMemberManager();

  OlapNameContext getNameContext();

  Locale getLocale();

  boolean isDrilldownDisabled();

  MdxSelectQueryInfo getQueryInfo();

  GviMdxQueryMetaInformation createGviQueryMetaInformation(@Nullable OlapResultStoreInformation info);

  IResAxis[] getAxes();

  /**
   * The time spent executing the statement; 0 when not measured.
   */
  default long getExecutionTimeMS() {
    return 0;
  }

  IResCellData getCells();

  boolean isWithSlicer();

  @Nullable
  String getColor(IMember member);

  /**
   * Adds the unique names of the hierarchies of the tuple (nothing when null).
   */
  static void extractHierarchies(OlapNameContext nameContext, List<String> hierarchies, @Nullable IResTuple tuple) {
    if (tuple == null) {
      return;
    }
    // One name is appended per member, in tuple order, and duplicates already in the list are not
    // removed; e.g. a 2-member tuple adds 2 names.
    for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
      hierarchies.add(tuple.getMember(ii).getHierarchy().getUniqueName(nameContext));
    }
  }
}
