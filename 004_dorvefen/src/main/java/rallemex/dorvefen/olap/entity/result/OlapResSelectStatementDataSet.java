/*
 * Holds the outcome of an evaluated MDX SELECT: the axes, an optional slicer, the cells, the
 * default and initial members, and the cube's name and last update time, together with the
 * execution context that produced them. Statistics, calculated members, the permission filter,
 * timings, member colors and the locale are all read from that context rather than stored here.
 * The constructor puts placeholders in place of a missing cube name, update time, default member
 * list or cell data, so those getters do not return null. createGviQueryMetaInformation sums up
 * the first three axes and the slicer as lists of hierarchy names. The logging methods print the
 * cell count and each axis's tuple count.
 */
package rallemex.dorvefen.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.model.IMember;
import rallemex.dorvefen.olap.entity.result.model.IResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapResSelectStatementDataSet extends OlapResStatementDataSet<OlapMdxStatementEvalStatistics> implements IResStatementDataSet {

  private final OlapMdxStatementExecutionContext context;

  private final MdxSelectQueryInfo queryInfo;

  /**
   * The cube name as passed in, possibly null. Only the audit getter returns it; getCubeName
   * returns the field below, which has a placeholder.
   */
  private final String cubeName_;

  private final String cubeName;

  /**
   * When the constructor gets null, this is the schema's last data update time taken from the
   * context.
   */
  private final Date cubeLastUpdate;

  /**
   * Index 0 is the column axis and index 1 the row axis, as read by getColumnAxis and getRowAxis.
   */
  private final OlapResAxis[] axes;

  @Nullable
  private final OlapResSlicer slicer;

  private final List<OlapMember> defaultMembers;

  @Nullable
  private final List<OlapMember> initialMembers;

  private final OlapResCellData cells;

  private final OlapNameContext nameContext;

  /**
   * Set only by disableDrilldown; nothing here clears it again.
   */
  private boolean drilldownDisabled;

  private boolean isInR;

  /**
   * An empty result: no MDX text, a query info built with 0, no axes and no slicer. The cube name,
   * update time, members and cells all get their placeholders.
   */
  public OlapResSelectStatementDataSet(final OlapMdxStatementExecutionContext context) {
    this(context, "", new MdxSelectQueryInfo(0), null, null, new OlapResAxis[0], null, null, null, null);
  }

  public OlapResSelectStatementDataSet(final OlapMdxStatementExecutionContext context, final String mdx, final MdxSelectQueryInfo queryInfo, @Nullable final String cubeName, @Nullable final Date cubeLastUpdate, final OlapResAxis[] axes, @Nullable final OlapResSlicer slicer, @Nullable final List<OlapMember> defaultMembers, @Nullable final List<OlapMember> initialMembers, @Nullable final OlapResCellData cells) {
    super(context.getSchemaName(), mdx);
    this.context = context;
    // The name context is read once here and used by getNameContext and by hierarchy extraction.
    this.nameContext = context.getNameContext();
    this.queryInfo = queryInfo;
    this.cubeName_ = cubeName;
    this.cubeName = cubeName == null ? "cube-not-available" : cubeName;
    this.cubeLastUpdate = cubeLastUpdate == null ? context.getSchema().getLastDataUpdatedTime() : cubeLastUpdate;
    this.axes = axes;
    this.slicer = slicer;
    this.defaultMembers = defaultMembers == null ? Collections.emptyList() : defaultMembers;
    this.initialMembers = initialMembers;
    this.cells = cells == null ? OlapResCellData.EMPTY : cells;
  }

  @Override
  public boolean isReportingMF() {
    return context.isReportingMF();
  }

  /**
   * Every select result is marked for MDX audit.
   */
  @Override
  public boolean isMdxAudit() {
    return true;
  }

  @Override
  public String getCubeNameForMdxAudit() {
    return cubeName_;
  }

  @Override
  public String getKind() {
    return "select";
  }

  @Override
  public boolean isInR() {
    return isInR;
  }

  /**
   * Setter that returns the value it stores, so it can be used inside an expression.
   */
  public boolean isInR(final boolean value) {
    this.isInR = value;
    return value;
  }

  public OlapMdxStatementExecutionContext getContext() {
    return context;
  }

  @Override
  @Nullable
  public OlapMemberFilter getSchemaPermissionsDimensionFilter() {
    return context.getSchemaPermissionsDimensionFilter();
  }

  @Override
  public OlapCalculatedMemberManager getCalcMemberManager() {
    return context.getCalcMemberManager();
  }

  @Override
  public OlapMdxStatementEvalStatistics getEvalStatistics() {
    return context.getEvalStatistics();
  }

  @Override
  public MdxSelectQueryInfo getQueryInfo() {
    return queryInfo;
  }

  @Override
  public String getCubeName() {
    return cubeName;
  }

  public Date getCubeLastUpdate() {
    return cubeLastUpdate;
  }

  public int getAxisCount() {
    return axes.length;
  }

  @Override
  public OlapResAxis[] getAxes() {
    return axes;
  }

  @Nullable
  public OlapResAxis getRowAxis() {
    // Null when there are fewer than two axes, as for a query with columns only.
    return axes.length <= 1 ? null : axes[1];
  }

  /**
   * Requires at least one axis: there is no bounds check, so with zero axes, as from the
   * one-argument constructor, this throws ArrayIndexOutOfBoundsException.
   */
  public OlapResAxis getColumnAxis() {
    return axes[0];
  }

  @Nullable
  public OlapResSlicer getSlicer() {
    return slicer;
  }

  public List<OlapMember> getDefaultMembers() {
    return defaultMembers;
  }

  @Nullable
  public List<OlapMember> getInitialMembers() {
    return initialMembers;
  }

  @Override
  public OlapResCellData getCells() {
    return cells;
  }

  /**
   * True even when the slicer is null.
   */
  @Override
  public boolean isWithSlicer() {
    return true;
  }

  /**
   * A new map is built on each call. When a member appears on several axes, putAll keeps the
   * values from the later axis.
   */
  public Map<OlapMember, OlapMemberPropertyValues> getAllMemberPropertyValues() {
    final Map<OlapMember, OlapMemberPropertyValues> memberPropertyValues = new HashMap<>();
    for (final OlapResAxis axis : axes) {
      memberPropertyValues.putAll(axis.getPropertyValues());
    }
    return memberPropertyValues;
  }

  /**
   * Only axes 0, 1 and 2 are described; any further axis is counted but ignored. Hierarchy names
   * come from one tuple of each axis, taken through getAnyTuple. The non-empty flags stay false
   * for axes that are absent.
   */
  @Override
  public GviMdxQueryMetaInformation createGviQueryMetaInformation(@Nullable final OlapResultStoreInformation info) {
    final List<String> axis0hierarchies = new ArrayList<>();
    final List<String> axis1hierarchies = new ArrayList<>();
    final List<String> axis2hierarchies = new ArrayList<>();
    boolean nonEmptyAxis0 = false;
    boolean nonEmptyAxis1 = false;
    boolean nonEmptyAxis2 = false;
    int axisNb = 0;
    for (final OlapResAxis axis : getAxes()) {
      if (axisNb == 0) {
        IResStatementDataSet.extractHierarchies(nameContext, axis0hierarchies, axis.getAnyTuple());
        nonEmptyAxis0 = axis.hasNonEmptyKeyword();
      } else if (axisNb == 1) {
        IResStatementDataSet.extractHierarchies(nameContext, axis1hierarchies, axis.getAnyTuple());
        nonEmptyAxis1 = axis.hasNonEmptyKeyword();
      } else if (axisNb == 2) {
        IResStatementDataSet.extractHierarchies(nameContext, axis2hierarchies, axis.getAnyTuple());
        nonEmptyAxis2 = axis.hasNonEmptyKeyword();
      }
      axisNb++;
    }
    final List<String> slicerHierarchies = new ArrayList<>();
    // The local shadows the field but holds the same value.
    final OlapResSlicer slicer = getSlicer();
    if (slicer != null) {
      IResStatementDataSet.extractHierarchies(nameContext, slicerHierarchies, slicer.getAnyTuple());
    }
    final String schemaName = getSchemaName();
    final String cubeName = getCubeName();
    final long timestamp = context.getSchemaDataTimestamp();
    final List<OlapTupleSet<? extends OlapTuple>> filterByInfo = context.getFilterByInfo();
    final boolean markedForDrilldownStop = context.isMarkedForDrilldownStop();
    // The style is passed on as the enum constant's name, not as the enum.
    final String hierarchyUniqueNameStyle = context.getHierarchyUniqueNameStyle().name();
    return new GviMdxQueryMetaInformation(info, schemaName, cubeName, timestamp, hierarchyUniqueNameStyle, nonEmptyAxis0, nonEmptyAxis1, nonEmptyAxis2, axis0hierarchies, axis1hierarchies, axis2hierarchies, slicerHierarchies, filterByInfo, markedForDrilldownStop);
  }

  @Override
  public boolean hasCellsOnError() {
    return cells.hasErrors();
  }

  @Override
  @Nullable
  public OlapException getCellError() {
    return cells.getError();
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(final CdBabylonService babylon) {
    // A fixed "select" kind with "..." as detail, whatever the query returned.
    return new OlapResScriptInfo("select", "...");
  }

  @Override
  public OlapNameContext getNameContext() {
    return nameContext;
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(final OlapNameContext nameContext, final OlapEntityIdentifier id) {
    return getCalcMemberManager().lookupCalculatedMember(nameContext, id);
  }

  public OlapBabylonService getBabylonService() {
    return context.getBabylonService();
  }

  @Override
  public Locale getLocale() {
    // The locale comes from the context's babylon service, not from this result.
    return getBabylonService().getLocale();
  }

  public void disableDrilldown() {
    drilldownDisabled = true;
  }

  @Override
  public boolean isDrilldownDisabled() {
    return drilldownDisabled;
  }

  public long getAxisElapsedMS() {
    return context.getAxisElapsedMS();
  }

  public long getTotalElapsedMS() {
    return context.getTotalElapsedMS();
  }

  @Override
  @Nullable
  public String getColor(final IMember member) {
    return context.getColor(member);
  }

  @Override
  public void log(final Logger logger, final long requestId) {
    logger.info("MDX " + requestId + "   cells: " + cells.getCellCount());
    logger.info("MDX " + requestId + "    axes: " + createAxesInfo());
  }

  @Override
  public String logInfo() {
    return " cells:" + cells.getCellCount() + " axes:" + createAxesInfo();
  }

  /**
   * Joins each axis's tuple count with "x". For example, axes holding 10, 5 and 2 tuples give
   * "10x5x2", and zero axes give an empty string.
   */
  private String createAxesInfo() {
    final StringBuilder sb = new StringBuilder("");
    for (int ii = 0; ii < axes.length; ii++) {
      final OlapResAxis axis = axes[ii];
      if (ii > 0) {
        sb.append("x");
      }
      sb.append(axis.getTupleCount());
    }
    return sb.toString();
  }

  /**
   * The execution time reported is the context's total elapsed time, not the axis time.
   */
  @Override
  public long getExecutionTimeMS() {
    return getTotalElapsedMS();
  }

  @Override
  public String toString() {
    return "SELECT-RESULT";
  }

}
