/*
 * Converts an OLAP select-statement result into a tidy table of columns and rows. The constructor
 * caches naming context, locale, permission filter, the optional paging flag and where the
 * intrinsic cell properties sit in the requested property list. create() then runs a fixed
 * pipeline: it decides whether axis 0 yields cell columns, builds axis descriptors and per-axis
 * member-info arrays, creates member columns and cell columns, fills member caches, and populates
 * columns cell by cell up to the row cap. It then compacts the columns, infers their types, sets
 * level depths, checks that all row counts agree and freezes the result. Columns and member infos
 * receive this helper in their populate calls and read its cached state through the public
 * getters.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.collection.olapiterator.IOlapCombinationIterator;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResAxisName;
import rallemex.dorvefen.olap.entity.result.OlapResCellData;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.result.model.IResMemberKey;
import rallemex.dorvefen.olap.entity.result.model.IResTuple;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class MdxTidyTableHelper {
    /**
     * May be null; it is only handed on to createGviQueryMetaInformation.
     */
    @Nullable private final OlapResultStoreInformation info;
    private final Locale locale;
    private final OlapNameContext context;
    private final OlapCalculatedMemberManager calculatedMemberManager;

    private final OlapMemberFilter schemaPermissionsDimensionFilter;

    private final OlapResSelectStatementDataSet data;

    /**
     * Null rather than empty when the data set has no initial members; passed unchanged into every
     * table built by create().
     */
    @Nullable private final List<MdxTidyTableInitialMemberInfo> initialMembers;

    /**
     * Upper bound on the rows each column may hold; populateColumns stops feeding a column once
     * its row count reaches it.
     */
    private final int maxRowCount;

    /**
     * True only when the last axis reports tidy paging; that axis then gets no member columns and
     * supplies page names for the cell columns instead.
     */
    private final boolean hasPaging;

    /**
     * Each index is the position of that property in the requested property list, or -1 when it
     * was not requested.
     */
    private final int cellPropertyValueIndex;
    private final int cellPropertyFormattedValueExIndex;
    private final int cellPropertyFormatStringIndex;
    private final int cellPropertyBackColorIndex;
    private final int cellPropertyForeColorIndex;

    /**
     * Starts true and is only ever switched to false inside create(), so getters called before
     * create() report true; later pipeline steps read it and must run after the decision is made.
     */
    private boolean axis0asColumns = true;
    /**
     * Set only by populateColumns when rows had to be dropped because every column hit
     * maxRowCount.
     */
    private boolean maxRowCountReached = false;

    public MdxTidyTableHelper(
            @Nullable OlapResultStoreInformation info,
            OlapResSelectStatementDataSet data,
            @Nullable Integer maxRowCount) {
        this.info = info;

        locale = data.getLocale();
        context = data.getNameContext();
        calculatedMemberManager = data.getCalcMemberManager();
        schemaPermissionsDimensionFilter = data.getSchemaPermissionsDimensionFilter();
        this.data = data;

        // A null limit means no practical limit, so the row check in populateColumns never trips.
        this.maxRowCount = maxRowCount != null ? maxRowCount : Integer.MAX_VALUE;

        OlapResAxis[] axes = data.getAxes();
        // With no axes there is nothing to page; otherwise only the last axis decides, for example
        // axis 2 of three.
        if (axes.length > 0) {
            hasPaging = axes[axes.length - 1].isTidyPaging();
        } else {
            hasPaging = false;
        }

        int cpValueIndex = -1;
        int cpFormattedValueExIndex = -1;
        int cpFormatStringIndex = -1;
        int cpBackColorIndex = -1;
        int cpForeColorIndex = -1;
        // The else-if chain assigns each requested property to at most one index; if the same kind
        // appears twice, the later position wins because the loop overwrites.
        List<OlapCellProperty> cellProperties = data.getCells().getRequestedProperties();
        for (int pp = 0; pp < cellProperties.size(); pp++) {
            OlapCellProperty property = cellProperties.get(pp);
            if (property.isValue()) {
                cpValueIndex = pp;
            } else if (property.isFormattedValueEx()) {
                cpFormattedValueExIndex = pp;
            } else if (property.equals(OlapIntrinsicCellProperties.FORMAT_STRING)) {
                cpFormatStringIndex = pp;
            } else if (property.equals(OlapIntrinsicCellProperties.BACK_COLOR)) {
                cpBackColorIndex = pp;
            } else if (property.equals(OlapIntrinsicCellProperties.FORE_COLOR)) {
                cpForeColorIndex = pp;
            }
        }
        cellPropertyValueIndex = cpValueIndex;
        cellPropertyFormattedValueExIndex = cpFormattedValueExIndex;
        cellPropertyFormatStringIndex = cpFormatStringIndex;
        cellPropertyBackColorIndex = cpBackColorIndex;
        cellPropertyForeColorIndex = cpForeColorIndex;

        // Must run after locale and context are assigned above, since it resolves names and
        // captions with them.
        initialMembers = setupInitialMembers();
    }

    @Nullable
    private List<MdxTidyTableInitialMemberInfo> setupInitialMembers() {
        List<OlapMember> members = data.getInitialMembers();
        // Returns null, not an empty list, so consumers can tell "no initial members" apart.
        if (members == null || members.isEmpty()) return null;
        List<MdxTidyTableInitialMemberInfo> infos = new ArrayList<>();
        for (OlapMember member : members) {
            String name = member.getName(context);
            String caption = member.getCaption(locale, context);
            String uniqueName = member.getUniqueName(context);
            OlapMemberKey<?> key = member.getKey();
            // A member without a key gets a null key value instead of failing.
            Object keyS = key != null ? key.toTidyTableValue() : null;
            infos.add(new MdxTidyTableInitialMemberInfo(name, caption, uniqueName, keyS));
        }
        return infos;
    }

    public Locale getLocale() {
        return locale;
    }

    public OlapNameContext getContext() {
        return context;
    }

    public OlapCalculatedMemberManager getCalcMemberManager() {
        return calculatedMemberManager;
    }

    public OlapMemberFilter getSchemaPermissionsDimensionFilter() {
        return schemaPermissionsDimensionFilter;
    }

    public MdxSelectQueryInfo getQueryInfo() {
        return data.getQueryInfo();
    }

    public GviMdxQueryMetaInformation createGviQueryMetaInformation() {
        return data.createGviQueryMetaInformation(info);
    }

    public boolean hasPaging() {
        return hasPaging;
    }

    public boolean isAxis0asColumns() {
        return axis0asColumns;
    }

    public OlapResAxis[] getAxes() {
        return data.getAxes();
    }

    public OlapResAxis getPagingAxis() {
        return getAxis(getPagingAxisNB());
    }

    /**
     * Callers must check hasPaging first; the paging axis is always the last one, so with four
     * axes this returns 3.
     */
    public int getPagingAxisNB() {
        if (!hasPaging) {
            throw new RuntimeException("internal error: unexpected missing paging");
        }
        OlapResAxis[] axes = data.getAxes();
        return axes.length - 1;
    }

    public OlapResAxis getAxis(int axis) {
        // No bounds check; an out-of-range axis index throws ArrayIndexOutOfBoundsException.
        return data.getAxes()[axis];
    }

    public List<OlapTuple> getAxisTuples(int axis) {
        return data.getAxes()[axis].getTuples();
    }

    public OlapResCellData getCells() {
        return data.getCells();
    }

    public int getCellPropertyValueIndex() {
        return cellPropertyValueIndex;
    }

    public int getCellPropertyFormattedValueExIndex() {
        return cellPropertyFormattedValueExIndex;
    }

    public int getCellPropertyFormatStringIndex() {
        return cellPropertyFormatStringIndex;
    }

    public int getCellPropertyBackColorIndex() {
        return cellPropertyBackColorIndex;
    }

    public int getCellPropertyForeColorIndex() {
        return cellPropertyForeColorIndex;
    }

    /**
     * Builds a new query descriptor and table on every call; the steps below depend on each
     * other's side effects, so their order must be kept.
     */
    public MdxTidyTable create() {
        MdxTidyTableQuery query = new MdxTidyTableQuery(this);

        // Any empty axis or empty cell set short-circuits to an empty table, before axis0asColumns
        // is evaluated, so it stays true here.
        if (hasNoData()) {
            return new MdxTidyTable(
                    query,
                    new ArrayList<>(),
                    new MdxTidyTableMembersInfo[0][],
                    new ArrayList<>(),
                    0,
                    maxRowCount,
                    maxRowCountReached,
                    hasPaging,
                    initialMembers);
        }

        // Only a single-axis result can turn axis 0 into member columns: when that axis is not a
        // one-member measure axis, or when no cell values were requested. A lone measures axis
        // with Value requested keeps cell columns; a lone axis of regular members becomes a member
        // column.
        if (data.getAxisCount() == 1 && (!isMeasures(getAxis(0)) || isWithNoRequestedValues())) {
            axis0asColumns = false;
        }

        List<MdxTidyTableAxis> axes = new ArrayList<>();
        for (OlapResAxis axis : data.getAxes()) {
            OlapResAxisName name = axis.getName();
            // The axis number comes from the axis name rather than the array position, and only
            // axis 0 can be marked as columns.
            int axisNB = (int)name.getNumber();
            boolean asColumns = axisNB == 0 && axis0asColumns;
            axes.add(
                    new MdxTidyTableAxis(
                            asColumns,
                            axisNB,
                            name.getRole(),
                            axis.getHierarchyCount(),
                            axis.getTupleCount(),
                            axis.hasNonEmptyKeyword()
                    )
            );
        }

        // create columns
        List<MdxTidyTableColumn> columns = new ArrayList<>();
        // Allocates one slot per hierarchy per axis; the slots are filled later by
        // createColumnsFromAxisN and the two populateMemberInfo calls, which together cover every
        // axis.
        MdxTidyTableMembersInfo[][] infos = setupTableMemberInfos();

        // Both column builders read axis0asColumns, so they must run after the decision above.
        List<MdxTidyTableColumn> columnsFromAxis0 = createColumnsFromAxis0(axes, infos);
        List<MdxTidyTableColumn> columnsFromAxisN = createColumnsFromAxisN(axes, infos);

        // Member columns are placed before the cell columns, giving a row of dimension members
        // followed by its values.
        columns.addAll(columnsFromAxisN);
        columns.addAll(columnsFromAxis0);

        // fill members info cache by axis #
        populateMemberInfoAxis0(axes, infos);
        // Axis 0 (when it yields cell columns) and the paging axis get no member columns, so their
        // member-info slots are built and filled here instead.
        populateMemberInfoAxisPaging(axes, infos);

        // filling columns
        populateColumns(columns);

        // compact columns
        compactColumns(columns);

        // infer type columns
        inferTypeColumns(columns);

        // setup level depths
        setupLevelDepthsR(infos);

        // extract row count
        int rowCount = extractRowCount(columns);

        // create table
        MdxTidyTable table = new MdxTidyTable(
                query,
                axes,
                infos,
                columns,
                rowCount,
                maxRowCount,
                maxRowCountReached,
                hasPaging,
                initialMembers);

        // freeze table
        table.freeze();

        // return table
        return table;
    }

    /**
     * Runs only after hasNoData returned false, so every axis has tuples to read the hierarchy
     * count from.
     */
    private MdxTidyTableMembersInfo[][] setupTableMemberInfos() {
        int axisCount = data.getAxisCount();
        MdxTidyTableMembersInfo[][] infos = new MdxTidyTableMembersInfo[axisCount][];
        for (int aa = 0; aa < axisCount; aa++) {
            OlapResAxis axis = data.getAxes()[aa];
            OlapTuple aTuple = axis.getAnyTuple();
            int hierarchyCount = aTuple.getMemberCount();
            infos[aa] = new MdxTidyTableMembersInfo[hierarchyCount];
        }
        return infos;
    }

    /**
     * Decided from a single tuple: the axis counts as measures when that tuple has exactly one
     * member and it is a measure.
     */
    private boolean isMeasures(OlapResAxis axis) {
        OlapTuple aTuple = axis.getAnyTuple();
        return aTuple.getMemberCount() == 1
                && aTuple.isMeasure();
    }

    /**
     * True when nothing was requested or only the cell ordinal was, meaning the cells carry no
     * value to put in cell columns.
     */
    private boolean isWithNoRequestedValues() {
        OlapResCellData cells = data.getCells();
        List<OlapCellProperty> properties = cells.getRequestedProperties();
        if (properties.isEmpty()) {
            return true;
        }
        if (properties.size() == 1) {
            return properties.get(0).isCellOrdinal();
        }
        return false;
    }

    /**
     * Any one empty axis makes the whole cross product empty, so it counts as no data just like a
     * zero cell count.
     */
    private boolean hasNoData() {
        OlapResCellData cells = data.getCells();
        if (cells.getCellCount() == 0) return true;
        OlapResAxis[] axes = data.getAxes();
        if (axes.length == 0) return true;
        for (OlapResAxis axis : axes) {
            if (axis.getTupleCount() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first column's count and checks the rest against it; counts 5, 5, 4 throw on the
     * third column, and an empty column list yields 0.
     */
    private int extractRowCount(
            List<MdxTidyTableColumn> columns) {
        int rowCount = 0;
        for (int cc = 0; cc < columns.size(); cc++) {
            TidyTableColumn column = columns.get(cc);
            if (cc == 0) {
                rowCount = column.getRowCount();
            } else if (rowCount != column.getRowCount()) {
                throw new RuntimeException("internal error: unexpected row-count for [" + column.getName() + "]" +
                                                   " [" + column.getRowCount() + "][expected:" + rowCount + "]");
            }
        }
        return rowCount;
    }

    /**
     * Skipped when axis 0 was turned into member columns, because createColumnsFromAxisN then
     * already owns its slots.
     */
    private void populateMemberInfoAxis0(
            List<MdxTidyTableAxis> axes,
            MdxTidyTableMembersInfo[][] tableInfos) {
        if (axis0asColumns) {
            populateMemberInfoAxisN(axes, tableInfos, 0);
        }
    }

    private void populateMemberInfoAxisPaging(
            List<MdxTidyTableAxis> axes,
            MdxTidyTableMembersInfo[][] tableInfos) {
        if (hasPaging) {
            populateMemberInfoAxisN(axes, tableInfos, getPagingAxisNB());
        }
    }

    /**
     * Replaces each hierarchy slot of the given axis with a fresh member-info object, then
     * registers every tuple's member in it and records each (hierarchy, tuple) pair on the table
     * axis; two hierarchies and three tuples give six registrations.
     */
    private void populateMemberInfoAxisN(
            List<MdxTidyTableAxis> axes,
            MdxTidyTableMembersInfo[][] tableInfos,
            int axisNB) {
        OlapResAxis axis0 = getAxis(axisNB);
        OlapTuple aTuple = axis0.getAnyTuple();
        int hierarchyCount = aTuple.getMemberCount();
        for (int hh = 0; hh < hierarchyCount; hh++) {
            MdxTidyTableMembersInfo infos = new MdxTidyTableMembersInfo(axis0, hh);
            tableInfos[axisNB][hh] = infos;
        }
        List<OlapTuple> tuples = axis0.getTuples();
        int tupleCount = tuples.size();
        for (int tt = 0; tt < tupleCount; tt++) {
            OlapTuple tuple = tuples.get(tt);
            for (int hh = 0; hh < hierarchyCount; hh++) {
                OlapMember member = tuple.getMember(hh);
                MdxTidyTableMembersInfo memberInfos = tableInfos[axisNB][hh];
                memberInfos.getMemberInfoIdx(this,axisNB,tt,member);
                MdxTidyTableAxis tableAxis = axes.get(axisNB);
                tableAxis.addContent(hh, tt);
            }
        }
    }

    private void populateColumns(
            List<MdxTidyTableColumn> columns) {
        // Holds indexes of columns already at maxRowCount; it never shrinks, so a column counted
        // as full stays full.
        Set<Integer> fullColumns = new HashSet<>();
        IOlapCombinationIterator<?> combinations = new MdxTidyTableCellIterator(data);
        // The iterator is reset before the first next() call so the walk starts at the first cell
        // combination.
        combinations.reset();
        while (combinations.next() != null) {
            // The combination's index array is passed unchanged to every column, so all columns
            // see the same cell position for one row.
            int[] Si = combinations.Si();
            for (int cc = 0; cc < columns.size(); cc++) {
                MdxTidyTableColumn column = columns.get(cc);
                // A column below the cap is populated; one at the cap is recorded instead. With
                // maxRowCount 2, the first two combinations populate every column and the third
                // finds all of them full.
                if (column.getRowCount() < maxRowCount) {
                    column.populate(this, Si);
                } else {
                    fullColumns.add(cc);
                }
            }
            if (fullColumns.size() == columns.size()) {
                // Every column is full and this combination could not be stored, so rows were cut
                // off. maxRowCountReached stays false when the data ended exactly at the limit.
                maxRowCountReached = true;
                break; // done
            }
        }
    }

    /**
     * Runs on every column, member and cell alike, before type inference.
     */
    private void compactColumns(List<MdxTidyTableColumn> columns) {
        for (TidyTableColumn column : columns) {
            column.compact();
        }
    }

    private void inferTypeColumns(List<MdxTidyTableColumn> columns) {
        for (TidyTableColumn column : columns) {
            column.inferType();
        }
    }

    /**
     * Walks every slot of every axis, so all slots must be non-null by now; the earlier populate
     * and column-creation steps guarantee that.
     */
    private void setupLevelDepthsR(MdxTidyTableMembersInfo[][] infos) {
        for (int aa = 0; aa < infos.length; aa++) {
            MdxTidyTableMembersInfo[] aInfos = infos[aa];
            for (int hh = 0; hh < aInfos.length; hh++) {
                MdxTidyTableMembersInfo hInfo = aInfos[hh];
                hInfo.setupLevelDepthsR();
            }
        }
    }

    /**
     * Builds one cell column per axis-0 tuple, identified by the tuple index; the hierarchy index
     * is -1 and the level info is null because such a column spans the whole tuple rather than one
     * hierarchy.
     */
    private List<MdxTidyTableColumn> createColumnsFromAxis0(
            List<MdxTidyTableAxis> tableAxes,
            MdxTidyTableMembersInfo[][] tableInfos) {
        if (!axis0asColumns) {
            return Collections.emptyList();
        }

        // The same page array is shared by every cell column; it is null when there is no paging.
        TidyTableNameCaption[] pages = measureColumnPages();
        List<MdxTidyTableColumn> columns = new ArrayList<>();

        // for each tuple of axis(0)
        OlapResAxis axis0 = getAxis(0);
        List<? extends OlapTuple> tuples = axis0.getTuples();
        int tuplesCount = tuples.size();
        for (int tt = 0; tt < tuplesCount; tt++) {
            OlapTuple tuple = tuples.get(tt);

            // columns info
            int hierarchyIndex = -1;
            MdxTidyTableColumnHierarchyInfo hierarchyInfo = measureColumnHierarchyInfo(tuple);
            MdxTidyTableColumnLevelInfo levelInfo = null;
            MdxTidyTableColumnAxisInfo axis = new MdxTidyTableColumnAxisInfo(axis0.getName(), hierarchyIndex, hierarchyInfo, levelInfo);

            // column name/caption
            TidyTableNameCaption name = measureColumnNameCaption(tuple);

            // format string
            String fs = measureColumnFS(tuple);

            // color
            String color = measureColumnColor(tuple);

            // add new measure column
            columns.add(
                    new MdxTidyTableCellsColumn(
                            axis,
                            tt,
                            name,
                            fs,
                            color,
                            pages));
        }

        return columns;
    }

    /**
     * Skips the paging axis's first tuple; four paging tuples give three pages named after tuples
     * 1 to 3, and a single tuple gives an empty array.
     */
    @Nullable
    private TidyTableNameCaption[] measureColumnPages() {
        if (!hasPaging) {
            return null;
        }

        OlapResAxis axis = getPagingAxis();
        List<OlapTuple> tuples = axis.getTuples();
        TidyTableNameCaption[] pages = new TidyTableNameCaption[tuples.size() - 1];
        for (int ii = 1; ii < tuples.size(); ii++) {
            pages[ii - 1] = measureColumnNameCaption(tuples.get(ii));
        }

        return pages;
    }

    /**
     * Creates one member column per hierarchy of each axis between from and to. With three axes,
     * cell columns on axis 0 and paging, only axis 1 contributes; with one axis that is neither
     * cell columns nor paging, axis 0 contributes.
     */
    private List<MdxTidyTableColumn> createColumnsFromAxisN(
            List<MdxTidyTableAxis> tableAxes,
            MdxTidyTableMembersInfo[][] tableInfos) {
        List<MdxTidyTableColumn> columns = new ArrayList<>();

        OlapResAxis[] axes = data.getAxes();

        // Axis 0 is excluded when it produces cell columns, and the last axis is excluded when it
        // is the paging axis.
        int from = axis0asColumns ? 1 : 0;
        int to = hasPaging ? axes.length - 1 : axes.length;
        for (int aa = from; aa < to; aa++) {
            OlapResAxis axisN = axes[aa];
            OlapTuple aTuple = axisN.getAnyTuple();
            int memberCount = aTuple.getMemberCount();
            for (int hh = 0; hh < memberCount; hh++) {
                // columns info
                MdxTidyTableColumnHierarchyInfo hierarchyInfo = memberColumnHierarchyInfo(axisN, hh);
                // The detected date or time type is copied into the level info so both describe
                // the same key type.
                MdxTidyTableColumnLevelInfo levelInfo = memberColumnLevelInfo(axisN, hh, hierarchyInfo.getType());
                MdxTidyTableColumnAxisInfo axis = new MdxTidyTableColumnAxisInfo(axisN.getName(), hh, hierarchyInfo, levelInfo);

                // column name/caption
                TidyTableNameCaption name = memberColumnNameCaption(axisN, hh);

                // cache members info
                MdxTidyTableMembersInfo memberInfos = new MdxTidyTableMembersInfo(axisN, hh);

                // table axis
                MdxTidyTableAxis tableAxis = tableAxes.get(aa);

                // add new members column
                columns.add(
                        new MdxTidyTableMembersColumn(
                                axis,
                                name,
                                tableAxis,
                                memberInfos));

                // track members info
                tableInfos[aa][hh] = memberInfos;
            }
        }

        return columns;
    }

    /**
     * Returns the level shared by that hierarchy's member in every tuple, or null as soon as two
     * tuples differ; members all from one level yield that level, a mix of two levels yields null,
     * and no tuples yield null.
     */
    @Nullable
    private OlapLevel memberColumnLevel(OlapResAxis axis, int hierarchy) {
        OlapLevel hierarchyLevel = null;

        List<? extends OlapTuple> tuples = axis.getTuples();
        int tupleCount = tuples.size();
        for (int tt = 0; tt < tupleCount; tt++) {
            OlapTuple tuple = tuples.get(tt);
            OlapMember member = tuple.getMember(hierarchy);
            OlapLevel level = member.getLevel();
            if (hierarchyLevel == null) {
                hierarchyLevel = level;
            } else if (!level.equals(hierarchyLevel)) {
                hierarchyLevel = null;
                break;
            }
        }

        return hierarchyLevel;
    }

    /**
     * Names the column after the common level when there is one, otherwise after the hierarchy of
     * an arbitrary tuple's member.
     */
    private TidyTableNameCaption memberColumnNameCaption(
            OlapResAxis axis,
            int hierarchyIdx) {
        OlapLevel hierarchyLevel = memberColumnLevel(axis, hierarchyIdx);
        if (hierarchyLevel != null) {
            String name = hierarchyLevel.getName(context);
            String caption = hierarchyLevel.getCaption(locale, context);
            return new TidyTableNameCaption(name, caption);
        }

        OlapTuple aTuple = axis.getAnyTuple();
        OlapMember aMember = aTuple.getMember(hierarchyIdx);
        OlapHierarchy hierarchy = aMember.getHierarchy();
        String name = hierarchy.getName(context);
        String caption = hierarchy.getCaption(locale, context);
        return new TidyTableNameCaption(name, caption);
    }

    private MdxTidyTableColumnHierarchyInfo memberColumnHierarchyInfo(
            OlapResAxis axis,
            int hierarchyIdx) {
        OlapTuple aTuple = axis.getAnyTuple();
        OlapMember aMember = aTuple.getMember(hierarchyIdx);
        OlapHierarchy hierarchy = aMember.getHierarchy();
        String caption = hierarchy.getCaption(locale, context);
        String name = hierarchy.getName(context);
        String uniqueName = hierarchy.getUniqueName(context);
        MdxTidyTableColumnMemberType type = memberColumnType(axis, hierarchyIdx);
        // The default member is resolved under the schema permission filter, and a null result
        // leaves the default member info null.
        MdxTidyTableColumnMemberInfo defaultMemberInfo = memberColumnDefaultMemberInfo(hierarchy.getDefaultMember(data.getSchemaPermissionsDimensionFilter()));
        return new MdxTidyTableColumnHierarchyInfo(caption, name, uniqueName, type, defaultMemberInfo);
    }

    /**
     * Gives date only when every key is a single-value LocalDate, time only when every key is a
     * single-value LocalDateTime; a missing key, a composite key, any other value or a mix of the
     * two returns null, and so does an axis with no tuples.
     */
    @Nullable
    private MdxTidyTableColumnMemberType memberColumnType(OlapResAxis axis, int hierarchyIdx) {
        MdxTidyTableColumnMemberType type = null;

        List<OlapTuple> tuples = axis.getTuples();
        for (IResTuple tuple : tuples) {
            IResMember member = tuple.getMember(hierarchyIdx);
            IResMemberKey key = member.getKey();
            if (key != null && key.isSingleValue()) {
                Object value = key.asJavaNativeValue();
                // Each condition also requires that no other type was seen yet, so one date
                // followed by one date-time falls through and resets to null.
                if (value instanceof LocalDate && (type == null || type == MdxTidyTableColumnMemberType.date)) {
                    type = MdxTidyTableColumnMemberType.date;
                    continue;
                }
                if (value instanceof LocalDateTime && (type == null || type == MdxTidyTableColumnMemberType.time)) {
                    type = MdxTidyTableColumnMemberType.time;
                    continue;
                }
            }
            type = null;
            break;
        }

        return type;
    }

    @Nullable
    private MdxTidyTableColumnMemberInfo memberColumnDefaultMemberInfo(
            @Nullable IResMember member) {
        if (member == null) {
            return null;
        }

        String caption = member.getCaption(locale, context);
        String name = member.getName(context);
        String uniqueName = member.getUniqueName(context);
        IResMemberKey key = member.getKey();
        Object tdKey = key != null ? key.toTidyTableValue() : null;
        return new MdxTidyTableColumnMemberInfo(caption, name, uniqueName, tdKey);
    }

    /**
     * Returns null whenever memberColumnLevel finds no single common level, so the column then
     * carries only hierarchy info.
     */
    @Nullable
    private MdxTidyTableColumnLevelInfo memberColumnLevelInfo(
            OlapResAxis axis,
            int hierarchyIdx,
            @Nullable MdxTidyTableColumnMemberType type) {
        OlapLevel level = memberColumnLevel(axis, hierarchyIdx);
        if (level == null) {
            return null;
        }
        String caption = level.getCaption(locale, context);
        String name = level.getName(context);
        String uniqueName = level.getUniqueName(context);
        OlapLevelType subType = level.getLevelType();
        // The level's type is mapped by valueOf into the column's member sub-type.
        return new MdxTidyTableColumnLevelInfo(caption, name, uniqueName, type, MdxTidyTableColumnMemberSubType.valueOf(subType));
    }

    /**
     * Joins each member's hierarchy with commas; a tuple from hierarchies A and B gives name
     * "A,B". Type and default member stay null because a cell column has no single hierarchy.
     */
    private MdxTidyTableColumnHierarchyInfo measureColumnHierarchyInfo(OlapTuple tuple) {
        StringBuilder caption = new StringBuilder();
        StringBuilder name = new StringBuilder();
        StringBuilder uniqueName = new StringBuilder();

        int memberCount = tuple.getMemberCount();
        for (int hh = 0; hh < memberCount; hh++) {
            OlapMember member = tuple.getMember(hh);
            OlapHierarchy hierarchy = member.getHierarchy();
            if (hh > 0) {
                caption.append(",");
                name.append(",");
                uniqueName.append(",");
            }
            caption.append(hierarchy.getCaption(locale, context));
            name.append(hierarchy.getName(context));
            uniqueName.append(hierarchy.getUniqueName(context));
        }

        return new MdxTidyTableColumnHierarchyInfo(caption.toString(), name.toString(), uniqueName.toString(), null, null);
    }

    /**
     * Joins member names and captions with commas in tuple order, so a two-member tuple gives a
     * name like "x,y".
     */
    private TidyTableNameCaption measureColumnNameCaption(OlapTuple tuple) {
        StringBuilder name = new StringBuilder();
        StringBuilder caption = new StringBuilder();

        int memberCount = tuple.getMemberCount();
        for (int hh = 0; hh < memberCount; hh++) {
            OlapMember member = tuple.getMember(hh);
            if (hh > 0) {
                name.append(",");
                caption.append(",");
            }
            name.append(member.getName(context));
            caption.append(member.getCaption(locale, context));
        }

        return new TidyTableNameCaption(name.toString(), caption.toString());
    }

    /**
     * Takes the first member in tuple order that carries a format string; returns null when none
     * does.
     */
    private String measureColumnFS(OlapTuple tuple) {
        int memberCount = tuple.getMemberCount();
        for (int hh = 0; hh < memberCount; hh++) {
            OlapMember member = tuple.getMember(hh);
            String fs = memberFormatString(member);
            if (fs != null) {
                return fs;
            }
        }
        return null;
    }

    @Nullable
    public String memberFormatString(OlapMember member) {
        OlapCellPropertyValue fs = member.getCellPropertyValue(OlapIntrinsicCellProperties.FORMAT_STRING);
        if (fs != null) {
            String val = fs.asStringValue();
            if (val != null) {
                return val;
            }
        }
        return null;
    }

    @Nullable
    private String measureColumnColor(OlapTuple tuple) {
        int memberCount = tuple.getMemberCount();
        for (int hh = 0; hh < memberCount; hh++) {
            OlapMember member = tuple.getMember(hh);
            String color = memberColor(member);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    /**
     * A member's own color property wins over the data set's color lookup; a property holding an
     * MDX null counts as absent.
     */
    @Nullable
    public String memberColor(OlapMember member) {
        OlapScalarEntity<?> color = member.getPropertyValue("@Ic3Color");
        if (color != null && !color.isMdxNull()) {
            return color.asString(); // there's a color associated with this member - return it
        }

        String colorS = data.getColor(member);
        if (colorS != null) {
            return colorS;
        }

        return null; // member has no color
    }

    /**
     * Delegates to the axis with the given number, which fills the caller-supplied value and type
     * maps for that member.
     */
    public void memberProperties(
            Map<String, List<Object>> dpValues,
            Map<String, OlapScalarEntityTidyType> dpTypes,
            int axisNB,
            OlapMember member,
            List<OlapResScopedDimensionProperty> properties) {
        OlapResAxis axis = getAxis(axisNB);
        axis.memberProperties(dpValues, dpTypes, member, properties);
    }
}
