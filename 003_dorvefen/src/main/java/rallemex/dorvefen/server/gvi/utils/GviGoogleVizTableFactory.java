/*
 * Converts OLAP statement results into Google Visualization DataTable objects: select results,
 * drillthrough collections and lists of script results. For select results, the axis count picks
 * the layout. With no axes the result is one cell. With one axis it is a single row of cells. With
 * two axes, each row-axis tuple becomes a row whose leading text columns hold the row members,
 * followed by one column per column-axis tuple. Column value types are first guessed from a full
 * pass over the cells. A second pass converts the values, and then attaches per-cell and
 * per-member metadata as custom properties. Captions and unique names are always resolved with the
 * locale taken from the translation service and the naming context given at construction.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdStrPair;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.gvi.GviJsonUtils;
import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionHeader;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionRow;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.gvi.request.common.errors.GviClassCastException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviUnexpectedMdxAxisCountException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviUnexpectedMdxQueryException;
import rallemex.xmla.server.dorvefen.mddataset.XmlaError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static rallemex.dorvefen.server.gvi.request.common.GviValueTypeUtil.getCell;
import static rallemex.dorvefen.server.gvi.request.common.GviValueTypeUtil.getType;

public class GviGoogleVizTableFactory {
    private final CdBabylonService babylon;
    private final Locale           locale;
    private OlapNameContext nameContext;


    public GviGoogleVizTableFactory(CdBabylonService babylon, OlapNameContext nameContext) {
        this.babylon = babylon;
        this.locale = babylon.getLocale();
        this.nameContext = nameContext;
    }

    /**
     * Returns null only when the single axis has no tuple. More than two axes are rejected with an
     * exception before any table is built. Query information is added as table custom properties
     * only when a table was produced.
     */
    @Nullable
    public DataTable asDataTable(@Nullable final OlapResultStoreInformation info, final OlapResSelectStatementDataSet result) throws GviUnexpectedMdxAxisCountException, GviUnexpectedMdxQueryException, GviClassCastException, TypeMismatchException {
        final OlapResAxis[] axes = result.getAxes();
        final int axisCount = axes.length;
        if (axisCount > 2) throw new GviUnexpectedMdxAxisCountException(axisCount);
        final DataTable table;
        final OlapMdxStatementExecutionContext executionContext = result.getContext();
        final OlapMemberFilter filter = executionContext.getSchemaPermissionsDimensionFilter();
        // The schema-permission member filter is passed down so that children counts reflect only
        // the members the caller may see.
        if (axisCount == 0) {
            table = asSingleCellDataTable(filter, result);
        } else if (axisCount == 1) {
            table = axes[0].getAnyTuple() == null ? null : asDataTableWithAxes(filter, result);
        } else {
            table = asDataTableWithAxes(filter, result);
        }
        if (table != null) {
            addQueryToTable(table, result.getQueryInfo(), result.createGviQueryMetaInformation(info));
        }
        return table;
    }

    /**
     * Returns an empty table when there is no collection. Columns are defined while handling the
     * first row, so a collection with no rows also yields a table without columns. Cancellation is
     * checked once per row before that row is converted.
     */
    public DataTable asDataTable(final IOlapCancellingContext context, final OlapResDrillthroughStatementDataSet result) throws GviClassCastException, TypeMismatchException {
        final DataTable datatable = new DataTable();
        final OlapDrillthroughCollection collection = result.getCollection();
        if (collection == null) return datatable;
        final OlapDrillthroughCollectionHeader header = collection.getHeader();
        final List<OlapDrillthroughCollectionRow> iterable = collection.getRows();
        if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
            OlapLoggers.MDX_EVALUATION.debug("[drillthrough] serializing collection (" + iterable.size() + ")");
        }
        for (int i = 0 ; i < iterable.size() ; i++) {
            context.assertNotCancelling("drillthrough");
            final OlapDrillthroughCollectionRow row = iterable.get(i);
            if (i == 0) {
                for (int col = 0 ; col < header.getIdentifiers().size() ; col++) {
                    final String label = header.getIdentifiers().get(col);
                    // For example, if a column is null in rows 0 and 1 and numeric in row 2, it
                    // gets the numeric type. If no row gives a type, the column falls back to
                    // TEXT.
                    ValueType type = null;
                    // the column type is taken from the first row having a typed value
                    for (int j = 0 ; j < iterable.size() ; j++) {
                        final OlapScalarEntity value = iterable.get(j).getEntities().get(col);
                        type = getType(value);
                        if (type != null) break;
                    }
                    // Appending the column position keeps ids unique even when two headers share a
                    // label. For example, label "Amount" at position 2 gives the id "Amount - 2".
                    final String columnID = label + " - " + col;
                    datatable.addColumn(new ColumnDescription(columnID, type == null ? ValueType.TEXT : type, label));
                }
            }
            TableRow dataRow = new TableRow();
            for (int k = 0 ; k < header.getIdentifiers().size() ; k++) {
                OlapScalarEntity value = row.getEntities().get(k);
                // Each value is converted to the type its column was given, so the cells of a
                // column stay consistent with its description.
                final ValueType type = datatable.getColumnDescription(k).getType();
                TableCell cellValue = getCell(type, value);
                dataRow.addCell(cellValue);
            }
            datatable.addRow(dataRow);
        }
        // The DataTable custom properties take strings, so the flag and the counts are
        // concatenated onto an empty string.
        datatable.setCustomProperty("isTruncated", ""+collection.isTruncated());
        datatable.setCustomProperty("actualCollectedRowsCount", ""+collection.getActualCollectedRowsCount());
        datatable.setCustomProperty("drillthroughRowsCount", ""+collection.getDrillthroughRowsCount());
        if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
            OlapLoggers.MDX_EVALUATION.debug("[drillthrough] serializing collection (" + iterable.size() + ") done");
        }
        return datatable;
    }

    /**
     * Builds one row per script result, with two TEXT columns, type and information, added only
     * when the list is non-empty. Each row gets one cell per string from the result's script info.
     * The truncation flag is always false, and both counts equal the number of results.
     */
    public DataTable asDataTable(List<OlapResStatementDataSet> results) throws GviClassCastException, TypeMismatchException {
        DataTable datatable = new DataTable();
        for (int i = 0 ; i < results.size() ; i++) {
            OlapResStatementDataSet result = results.get(i);
            if (i == 0) {
                datatable.addColumn(new ColumnDescription("type", ValueType.TEXT, "Type"));
                datatable.addColumn(new ColumnDescription("info", ValueType.TEXT, "Information"));
            }
            TableRow dataRow = new TableRow();
            OlapResScriptInfo info = result.asScriptResultInfo(babylon);
            for (String cell : info.infos()) {
                dataRow.addCell(new TableCell(cell));
            }
            datatable.addRow(dataRow);
        }
        datatable.setCustomProperty("isTruncated", "false");
        datatable.setCustomProperty("actualCollectedRowsCount", ""+results.size());
        datatable.setCustomProperty("drillthroughRowsCount", ""+results.size());
        return datatable;
    }

    /**
     * Makes a full pass over the unconverted cell values, because Identity leaves each entity
     * unchanged, and guesses one type per column. Values with no guessable type are skipped. A
     * column whose typed values disagree becomes TEXT, and a column with no typed value becomes
     * NUMBER. For example, NUMBER, null, NUMBER gives NUMBER, while NUMBER then TEXT gives TEXT.
     */
    private ValueType[] getCellColumnValueTypes(final OlapResSelectStatementDataSet result, final int columnCount) throws GviClassCastException {
        final GviGoogleVizResultSet<OlapScalarEntity> resultSet = new GviGoogleVizResultSet<OlapScalarEntity>(result, new Identity(), new OlapScalarEntity[columnCount], 0);
        final ValueType[] types = new ValueType[columnCount];
        final boolean[] missMatch = new boolean[columnCount];
        while (resultSet.hasNextRow()) {
            final OlapScalarEntity[] row = resultSet.nextRow();
            for (int i = 0 ; i < row.length ; i++) {
                final ValueType guessedType = getType(row[i]);
                if (guessedType == null) continue;
                final ValueType type = types[i];
                if (type == null) {
                    types[i] = guessedType;
                } else if (type != guessedType) {
                    missMatch[i] = true;
                }
            }
        }
        for (int i = 0 ; i < types.length ; i++) {
            if (types[i] == null) {
                types[i] = ValueType.NUMBER;
            } else if (missMatch[i]) {
                types[i] = ValueType.TEXT;
            }
        }
        return types;
    }

    @Nullable
    private DataTable asDataTableWithAxes(@Nullable final OlapMemberFilter filter, final OlapResSelectStatementDataSet result) throws GviClassCastException, TypeMismatchException {
        final OlapResAxis[] axes = result.getAxes();
        boolean has2Axes = axes.length >= 2;
        final List<ColumnDescription> cd = new ArrayList<ColumnDescription>();
        int axis0offset = 0;
        final OlapResAxis screenXAxis = axes[0];
        if (has2Axes) {
            final OlapResAxis axis = axes[1];
            final OlapTuple tuple = axis.getAnyTuple();
            if (tuple == null) {
                has2Axes = false;
            } else {
                // axis0offset is the number of leading row-header columns, one per member of a row
                // tuple. It stays 0 when there is no usable row axis, so cell columns then start
                // at index 0.
                axis0offset = tuple.getMemberCount();
                for (int i = 0 ; i < axis0offset ; i++) {
                    final OlapMember member = tuple.getMember(i);
                    final OlapHierarchy hierarchy = member.getHierarchy();
                    final String name = hierarchy.getCaption(locale, nameContext);
                    final ColumnDescription columnDescription = new ColumnDescription("rows" + i, ValueType.TEXT, name);
                    columnDescription.setCustomProperty("hun", member.getHierarchy().getUniqueName(nameContext));
                    cd.add(columnDescription);
                }
            }
        }
        // Types are computed only for the cell columns. Row-header columns are always TEXT.
        final ValueType[] columnValueTypes = getCellColumnValueTypes(result, screenXAxis.getTupleCount());
        for (int col = 0 ; col < screenXAxis.getTupleCount() ; col++) {
            cd.add(createColumnDescription(filter, col, columnValueTypes[col], screenXAxis.getTuples().get(col), result.isDrilldownDisabled()));
        }
        final DataTable table = new DataTable();
        table.addColumns(cd);
        int rowIndex = 0;
        // The row buffer spans all columns, and the converter uses the column types computed
        // above. The leading axis0offset slots are filled with row-member captions in the loop
        // below.
        final GviGoogleVizResultSet<Object> resultSet = new GviGoogleVizResultSet<Object>(result, new Olap2Gvi(columnValueTypes), new Object[table.getColumnDescriptions().size()], axis0offset);
        while (resultSet.hasNextRow()) {
            final Object[] resultSetRow = resultSet.nextRow();
            if (has2Axes) {
                // rowIndex counts the rows produced so far, and it also selects the matching
                // row-axis tuple. Each result-set row thus lines up with one tuple on the second
                // axis.
                final OlapTuple tuple = axes[1].getTuples().get(rowIndex);
                for (int i = 0 ; i < axis0offset ; i++) {
                    final OlapMember member = tuple.getMember(i);
                    final String caption = member.getCaption(locale, nameContext);
                    resultSetRow[i] = caption;
                }
            }
            // The row is added from plain values first and then read back as a TableRow. This is
            // because formatted values and custom properties can only be set on the TableCell
            // objects the table holds.
            table.addRowFromValues(resultSetRow);
            final TableRow tableRow = table.getRow(rowIndex);
            if (has2Axes) {
                final OlapTuple tuple = axes[1].getTuples().get(rowIndex);
                for (int i = 0 ; i < axis0offset ; i++) {
                    final OlapMember member = tuple.getMember(i);
                    final TableCell cell = tableRow.getCell(i);
                    setupMemberProperties(filter, cell, member, result.isDrilldownDisabled());
                }
            }
            for (int colIdx = axis0offset ; colIdx < resultSetRow.length ; colIdx++) {
                final OlapResCell resCell;
                if (has2Axes) {
                    // Cell coordinates are {column, row} relative to the cell area. For example,
                    // with axis0offset 2, table column 3 maps to cell column 1. With a single
                    // axis, the table column minus the offset is the cell ordinal.
                    resCell = result.getCells().getCell(new int[] {colIdx - axis0offset, rowIndex});
                } else {
                    resCell = result.getCells().getCell(colIdx - axis0offset);
                }
                final TableCell gviCell = tableRow.getCell(colIdx);
                setupCellProperties(resCell, gviCell);
            }
            rowIndex++;
        }
        return table;
    }

    @NotNull
    private ColumnDescription createColumnDescription(final int i, final OlapMember member) {
        final OlapHierarchy hierarchy = member.getHierarchy();
        final String name = hierarchy.getCaption(locale, nameContext);
        final ColumnDescription columnDescription = new ColumnDescription("rows" + i, ValueType.TEXT, name);
        columnDescription.setCustomProperty("hun", member.getHierarchy().getUniqueName(nameContext));
        return columnDescription;
    }

    /**
     * The formatted value is set only when present and not the MDX null. Every other requested
     * property, except FORMATTED_VALUE, CELL_ORDINAL and VALUE, is copied under its own name when
     * it has a non-null value. A cell in error also gets its error code and description under ec
     * and ed, but only when an exception object is present.
     */
    private void setupCellProperties(OlapResCell resCell, TableCell gviCell) {
        final OlapScalarEntity formattedValue = resCell.getRequestPropertyValue(OlapIntrinsicCellProperties.FORMATTED_VALUE);
        if (formattedValue != null && ! formattedValue.isMdxNull()) {
            gviCell.setFormattedValue(formattedValue.asString());
        }
        final List<OlapCellProperty> moreProperties = CdCollections.minus(resCell.getRequestedProperties()
            ,OlapIntrinsicCellProperties.FORMATTED_VALUE
            ,OlapIntrinsicCellProperties.CELL_ORDINAL
            ,OlapIntrinsicCellProperties.VALUE);
        for (final OlapCellProperty moreProperty : moreProperties) {
            final String propertyName = moreProperty.getName();
            final OlapScalarEntity value = resCell.getRequestPropertyValue(moreProperty);
            if (value != null && ! value.isMdxNull()) {
                gviCell.setCustomProperty(propertyName, value.asString());
            }
        }
        if (resCell.isOnError()) {
            final OlapException exception = resCell.getException();
            if (exception != null) {
                final XmlaError error = new XmlaError(exception);
                gviCell.setCustomProperty("ec", error.getCode());
                gviCell.setCustomProperty("ed", error.getDescription());
            }
        }
    }

    /**
     * Describes the lone cell 0 with one column. The column is titled after a tuple built from the
     * result's default members, and its type is guessed from the value, falling back to TEXT.
     */
    private DataTable asSingleCellDataTable(@Nullable final OlapMemberFilter filter, final OlapResSelectStatementDataSet result) throws GviClassCastException, TypeMismatchException {
        final DataTable table = new DataTable();
        final OlapResCell theCell = result.getCells().getCell(0);
        final OlapScalarEntity value = theCell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
        ValueType valueType = getType(value);
        if (valueType == null) valueType = ValueType.TEXT;
        final OlapTuple defaultTuple = OlapTupleFactory.instance(null, new OlapTupleDimensionalityCache(), null, result.getDefaultMembers());
        final ColumnDescription columnDescription = createColumnDescription(filter, 0, valueType, defaultTuple, result.isDrilldownDisabled());
        table.addColumn(columnDescription);
        final TableCell gviCell = getCell(valueType, value);
        setupCellProperties(theCell, gviCell);
        final TableRow tableRow = new TableRow();
        tableRow.addCell(gviCell);
        table.addRow(tableRow);
        return table;
    }

    /**
     * Builds one column for a column-axis tuple. Its title is the comma-joined member captions,
     * for example "2020,France" for a two-member tuple. For each member, the column gets parallel
     * lists of caption, unique name, parent unique name, children count, level caption, level
     * depth, hierarchy caption and hierarchy unique name. The lists are stored through
     * GviGoogleVizJsonHelper.strs under the a_ keys.
     */
    private ColumnDescription createColumnDescription(@Nullable final OlapMemberFilter filter, int index, final ValueType columnType, final OlapTuple tuple, final boolean disableDrilldown) {
        final String columnTitle = getVerticalTupleDisplayName(tuple);
        final ColumnDescription columnDescription = new ColumnDescription("col"+index, columnType, columnTitle);
        final int tupleSize = tuple.getMemberCount();
        final List<String> memberCaptions = new ArrayList<String>(tupleSize);
        final List<String> memberUNames = new ArrayList<String>(tupleSize);
        final List<String> parentUNames = new ArrayList<String>(tupleSize);
        final List<String> childrenCount = new ArrayList<String>(tupleSize);
        final List<String> levelCaptions = new ArrayList<String>(tupleSize);
        final List<String> levelDepth = new ArrayList<String>(tupleSize);
        final List<String> hierarchyCaptions = new ArrayList<String>(tupleSize);
        final List<String> hierarchyUNames = new ArrayList<String>(tupleSize);
        final List<String> colors = new ArrayList<String>(tupleSize);
        boolean hasColor = false;
        for (int i = 0 ; i < tupleSize ; i++) {
            final OlapMember member = tuple.getMember(i);
            final OlapMember parent = member.getParent();
            memberCaptions.add(member.getCaption(locale, nameContext));
            memberUNames.add(member.getUniqueName(nameContext));
            // An empty string stands for a member without a parent. This keeps every list the same
            // length as the tuple, so position i always refers to member i.
            parentUNames.add(parent == null ? "" : parent.getUniqueName(nameContext));
            // When drilldown is disabled, the children count is reported as "0" and the filtered
            // count is not computed.
            childrenCount.add(disableDrilldown ? "0" : Integer.toString(member.getChildrenCount(filter)));
            levelCaptions.add(member.getLevel().getCaption(locale, nameContext));
            levelDepth.add(Integer.toString(member.getLevel().getDepth()));
            hierarchyCaptions.add(member.getHierarchy().getCaption(locale, nameContext));
            hierarchyUNames.add(member.getHierarchy().getUniqueName(nameContext));
            final OlapScalarEntity memberColor = getColorProperty(member);
            // A member without a color gets an empty entry to keep positions aligned. The a_color
            // property is written only if at least one member has a color.
            colors.add(memberColor == null ? "" : memberColor.asString());
            hasColor |= memberColor != null;
        }
        columnDescription.setCustomProperty("a_mn", GviGoogleVizJsonHelper.strs(memberCaptions));
        columnDescription.setCustomProperty("a_mun", GviGoogleVizJsonHelper.strs(memberUNames));
        columnDescription.setCustomProperty("a_pun", GviGoogleVizJsonHelper.strs(parentUNames));
        columnDescription.setCustomProperty("a_cc", GviGoogleVizJsonHelper.strs(childrenCount));
        columnDescription.setCustomProperty("a_ln", GviGoogleVizJsonHelper.strs(levelCaptions));
        columnDescription.setCustomProperty("a_ld", GviGoogleVizJsonHelper.strs(levelDepth));
        columnDescription.setCustomProperty("a_hn", GviGoogleVizJsonHelper.strs(hierarchyCaptions));
        columnDescription.setCustomProperty("a_hun", GviGoogleVizJsonHelper.strs(hierarchyUNames));
        if (hasColor) {
            columnDescription.setCustomProperty("a_color", GviGoogleVizJsonHelper.strs(colors));
        }
        return columnDescription;
    }

    private String getVerticalTupleDisplayName(OlapTuple tuple) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0 ; i < tuple.getMemberCount() ; i++) {
            if (i > 0) builder.append(',');
            final OlapMember member = tuple.getMember(i);
            final String caption = member.getCaption(locale, nameContext);
            builder.append(caption);
        }
        return builder.toString();
    }

    /**
     * Marks a row-header cell with its member's unique name and level depth. The children count is
     * added only when positive and drilldown is enabled, the parent's unique name only for members
     * that have a parent, and the color only when the member has one.
     */
    private void setupMemberProperties(@Nullable OlapMemberFilter filter, TableCell cell, OlapMember member, final boolean disableDrilldown) {
        cell.setCustomProperty("mun", member.getUniqueName(nameContext));
        final int childrenCount = disableDrilldown ? 0 : member.getChildrenCount(filter);
        if (childrenCount > 0) {
            cell.setCustomProperty("cc", ""+childrenCount);
        }
        cell.setCustomProperty("ld", ""+member.getLevel().getDepth());
        OlapMember parent = member.getParent();
        if (parent != null) {
            cell.setCustomProperty("pun", parent.getUniqueName(nameContext));
        }
        final OlapScalarEntity color = getColorProperty(member);
        if (color != null) {
            cell.setCustomProperty("color", color.asString());
        }
    }

    /**
     * Copies each name/value pair produced from the query and its meta information into the
     * table's custom properties. A later pair with the same name replaces an earlier one.
     */
    private void addQueryToTable(DataTable table, MdxSelectQueryInfo queryInfo, GviMdxQueryMetaInformation metaInformation) {
        final List<CdStrPair> properties = GviJsonUtils.asCustomTableProperties(nameContext, queryInfo, metaInformation);
        for (final CdStrPair property : properties) {
            table.setCustomProperty(property.fst, property.snd);
        }
    }


    @Nullable private OlapScalarEntity getColorProperty(OlapMember member) {
        return member.getPropertyValue(null, "@Ic3Color");
    }

    /**
     * Passes values through unchanged, so the type-guessing pass sees the raw OLAP entities.
     */
    private static class Identity implements GviGoogleVizConverter<OlapScalarEntity> {
        @Override
        public OlapScalarEntity convert(int column, OlapScalarEntity value) {
            return value;
        }
    }

    /**
     * Converts each value to a plain object using the value type guessed for its column. The
     * column index must lie within the types array given at construction.
     */
    private static class Olap2Gvi implements GviGoogleVizConverter<Object> {
        private ValueType[] types;

        private Olap2Gvi(ValueType... types) {
            this.types = types;
        }

        @Override
        @Nullable
        public Object convert(int column, OlapScalarEntity value) throws GviClassCastException {
            ValueType type = types[column];
            TableCell cell = getCell(type, value);
            return cell.getValue().getObjectToFormat();
        }
    }
}
