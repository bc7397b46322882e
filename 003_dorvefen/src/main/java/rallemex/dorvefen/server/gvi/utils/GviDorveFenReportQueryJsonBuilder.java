/*
 * Turns tabular rows into a Google Visualization data source JSON response shaped like an MDX
 * result with a header axis, an optional row axis and a flat list of cells. Rows arrive in one of
 * two ways: through a listener on a builder table, or all at once from an in-memory scalar entity
 * table. Both paths run through onNewRow and then onTableProcessingCompleted. Columns listed in
 * axisColumns become row-axis tuples, resolved to hierarchy or measure members where possible. The
 * other columns supply cell values, and their names become the header tuples. Guts holds the
 * per-table state, and toJson returns null until completion has rendered the bytes.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.gvi.json.JsonNull;
import rallemex.common.gvi.json.JsonParser;
import rallemex.common.gvi.json.JsonString;
import rallemex.common.gvi.json.JsonValue;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.result.OlapResAxisName;
import rallemex.dorvefen.olap.entity.result.OlapResScalarEntityTable;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.result.model.IResTuple;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapWrappedEntity;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.server.gvi.utils.dsquery.GviDsQueryResAxis;
import rallemex.dorvefen.server.gvi.utils.dsquery.GviDsQueryResCellData;
import rallemex.dorvefen.server.gvi.utils.dsquery.GviDsQueryResDataSet;
import rallemex.dorvefen.server.gvi.utils.dsquery.GviDsQueryResMember;
import rallemex.dorvefen.server.gvi.utils.dsquery.GviDsQueryResTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviDorveFenReportQueryJsonBuilder {
    private final OlapEngineRequestContext requestContext;
    private final DataSourceParameters dsParams;
    private final OlapSchema schema;
    /**
     * Comma-separated column indices that form the row axis, parsed by
     * AxisBuilder.extractAxisColumns; for example "0,2" makes columns 0 and 2 axis columns and
     * leaves the rest as cells.
     */
    @Nullable
    private final String axisColumns;
    /**
     * JSON object keyed by axis column index as a string; each entry's "un" object carries a
     * "type" of "hierarchy" and a "value" holding a hierarchy unique name.
     */
    @Nullable
    private final String axisMdxBuilder;
    /**
     * Same JSON form as axisMdxBuilder, but only key "0" is read, and that one hierarchy is used
     * to resolve every header column name.
     */
    @Nullable
    private final String headerMdxBuilder;
    /**
     * Built lazily from the first row's column list, or at completion if no row arrived. The
     * second constructor builds it eagerly instead.
     */
    @Nullable
    private Guts guts;
    /**
     * Written only by onTableProcessingCompleted; it stays null until the table has been fully
     * processed.
     */
    private byte[] json;

    /**
     * Collects the rows through a listener while the builder table is being processed.
     */
    public GviDorveFenReportQueryJsonBuilder(OlapEngineRequestContext requestContext,
                                           OlapSchema schema,
                                           DataSourceParameters dsParams,
                                           @Nullable String axisColumns,
                                           @Nullable String axisMdxBuilder,
                                           @Nullable String headerMdxBuilder,
                                           IOlapBuilderDataTableDef<?> table)
    {
        this.requestContext = requestContext;
        this.schema = schema;
        this.dsParams = dsParams;
        this.axisColumns = axisColumns;
        this.axisMdxBuilder = axisMdxBuilder;
        this.headerMdxBuilder = headerMdxBuilder;
        
        // The listener forwards each row and the completion event to the outer builder, so the
        // JSON exists only after the table processing reports completion.
        table.addListener(new OlapBuilderAbstractTableListener() {
            // No setup is needed here because Guts is created from the column list that comes with
            // the first row.
            public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {}

            public boolean onNewRow(OlapBuilderContext context,
                                    IOlapBuilderTabularDataDef originalTable,
                                    IOlapBuilderTabularDataDef tabularData,
                                    List<IOlapBuilderDataColumnDef> columns,
                                    @Nullable IOlapBuilderTablePartitionKey partition,
                                    int rowNb,
                                    IOlapBuilderTableRow row)
            {
                return GviDorveFenReportQueryJsonBuilder.this.onNewRow(columns, row);
            }

            public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
                GviDorveFenReportQueryJsonBuilder.this.onTableProcessingCompleted();
            }
        });
    }

    /**
     * Builds the JSON right away from an in-memory scalar entity table.
     */
    public GviDorveFenReportQueryJsonBuilder(OlapEngineRequestContext requestContext,
                                           OlapSchema schema,
                                           DataSourceParameters dsParams,
                                           @Nullable String axisColumns,
                                           @Nullable String axisMdxBuilder,
                                           @Nullable String headerMdxBuilder,
                                           OlapResScalarEntityTable table)
    {
        this.requestContext = requestContext;
        this.schema = schema;
        this.dsParams = dsParams;
        this.axisColumns = axisColumns;
        this.axisMdxBuilder = axisMdxBuilder;
        this.headerMdxBuilder = headerMdxBuilder;
        
        // Guts is built before the loop so the header tuples come from the table's real columns
        // even when the table has zero rows. Without this, completion would fall back to an empty
        // column list.
        List<IOlapBuilderDataColumnDef> columns = table.getColumns();
        this.guts = new Guts(requestContext, schema,
                             axisColumns, axisMdxBuilder,
                             headerMdxBuilder, columns
                );
        // Rows go through the same onNewRow path the listener uses, so both constructors produce
        // identical output for identical data.
        for (int rr = 0, rrn = table.getRowCount(); rr < rrn; ++rr) {
            onNewRow(columns, table.getRow(rr));
        }
        onTableProcessingCompleted();
    }

    ///////////////////////
    // helpers 
    ///////////////////////

    static HeaderHierarchyBuilder extractHeaderHierarchyBuilder(OlapEngineRequestContext requestContext,
                                                                OlapSchema schema,
                                                                @Nullable String headerMdxBuilder)
    {
        // A missing or empty spec is represented as JsonNull, and the text is set to "" so an
        // error message below shows an empty spec instead of "null".
        JsonValue buildersInfo;
        if (CdStringUtils.isNotEmpty(headerMdxBuilder)) {
            JsonParser jsonParser = new JsonParser();
            buildersInfo = jsonParser.parseGoogleDataSource(headerMdxBuilder);
        } else {
            buildersInfo = JsonNull.INSTANCE;
            headerMdxBuilder = "";
        }

        return extractHeaderHierarchyBuilder(requestContext, schema, headerMdxBuilder, buildersInfo);
    }

    private static HeaderHierarchyBuilder extractHeaderHierarchyBuilder(OlapEngineRequestContext requestContext,
                                                                        OlapSchema schema,
                                                                        String headerMdxBuilders,
                                                                        JsonValue buildersInfo)
    {
        // Only entry "0" is consulted, so a single hierarchy covers all header columns; when it is
        // null, header columns keep their plain names.
        JsonValue builderInfo = buildersInfo.getValue("0");
        if (builderInfo.isNull()) {
            return new HeaderNoHierarchyBuilder();
        }

        // The expected shape is {"0":{"un":{"type":"hierarchy","value":<name>}}}, and a null value
        // also means no hierarchy. The hierarchy is looked up once here and reused for every
        // column name.
        JsonValue builderInfoUniqueName = builderInfo.getValue("un");
        JsonValue builderInfoUniqueNameType = builderInfoUniqueName.getValue("type");
        if (builderInfoUniqueNameType instanceof JsonString) {
            String type = ((JsonString) builderInfoUniqueNameType).getValue();
            if (type.equals("hierarchy")) {
                JsonValue builderInfoUniqueNameHierarchy = builderInfoUniqueName.getValue("value");
                if (builderInfoUniqueNameHierarchy.isNull()) {
                    return new HeaderNoHierarchyBuilder();
                }
                else if (builderInfoUniqueNameHierarchy instanceof JsonString) {
                    String hierarchyName = ((JsonString) builderInfoUniqueNameHierarchy).getValue();
                    MemberHolder hierarchy = lookupHierarchy(requestContext, schema, hierarchyName);
                    return new HeaderActualHierarchyBuilder(hierarchy);
                }
            }
        }

        // Any other shape throws with the raw spec text: a non-string type, a type other than
        // "hierarchy", or a value that is neither null nor a string.
        throw new RuntimeException("internal error: unexpected header MDX builder: " + headerMdxBuilders);
    }

    /**
     * Returns null when no axis columns were configured, since Guts then keeps no row tuples, and
     * also before Guts exists.
     */
    @Nullable
    public List<IResTuple> getAxisTuples() {
        return guts != null ? guts.axisTuples : null;
    }

    /**
     * Returns an empty list instead of null before Guts exists, so callers can iterate without a
     * check.
     */
    public List<IResTuple> getHeaderTuples() {
        return guts != null ? guts.headerTuples : Collections.emptyList();
    }

    /**
     * Guts takes its header tuples from the column list of the first row it sees, so later rows
     * are expected to share that column layout.
     */
    private boolean onNewRow(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
        if (guts == null) {
            this.guts = new Guts(requestContext, schema,
                                 axisColumns, axisMdxBuilder,
                                 headerMdxBuilder, columns);
        }

        // A row tuple is built only when axis columns exist; its position in axisTuples matches
        // the row's position in the table.
        if (guts.axisTuples != null) {
            IResTuple axisTuple = guts.axisBuilder.process(columns, row);
            guts.axisTuples.add(axisTuple);
        }

        // Each non-axis value is appended to one flat cell list, row after row. With 4 columns and
        // axis column 0, each row adds 3 cells, so the cell for row r and header h sits at index
        // r*3+h.
        for (int idx = 0, n = columns.size(); idx < n; ++idx) {
            IOlapBuilderDataColumnDef column = columns.get(idx);
            OlapScalarEntity value = row.getJavaNativeDataValueAsScalarEntity(column);

            // idx is autoboxed to an Integer, so contains compares by value against the parsed
            // column indices.
            if (!guts.axisBuilder.axisColumns.contains(idx)) {
                guts.cells.add(value);
            }
        }

        return true;
    }

    /**
     * Guts is null only when no row arrived and the listener path was used; an empty column list
     * then yields zero header tuples and zero cells.
     */
    private void onTableProcessingCompleted() {
        if (guts == null) {
            guts = new Guts(requestContext, schema,
                            axisColumns, axisMdxBuilder,
                            headerMdxBuilder, Collections.emptyList()
            );
        }
        
        // Axis 0 carries the header (column) tuples and axis 1 the row tuples, so the cell list is
        // read row-major against them.
        GviDsQueryResAxis axis0_ = new GviDsQueryResAxis(new OlapResAxisName(0), guts.headerTuples);
        GviDsQueryResAxis axis1_;
        if (guts.axisTuples != null) {
            axis1_ = new GviDsQueryResAxis(new OlapResAxisName(1), guts.axisTuples);
        } else {
            axis1_ = null;
        }

        GviDsQueryResAxis[] axes;
        // When there are no axis columns, the result has a single axis and the cells form one row
        // per table row under the header.
        if (axis1_ != null) {
            axes = new GviDsQueryResAxis[] { axis0_, axis1_ };
        } else {
            axes = new GviDsQueryResAxis[] { axis0_ };
        }

        GviDsQueryResCellData cellData = new GviDsQueryResCellData(guts.cells);
        GviDsQueryResDataSet dataSet = new GviDsQueryResDataSet(requestContext, schema, axes, cellData);

        // The rendered bytes are kept so toJson can hand them out without rebuilding.
        this.json = GviDorveFenMdxSelectJsonHelper.renderJsonResponse(requestContext, dsParams, null, dataSet);
    }

    /**
     * Schema-wide dimension permissions (cube argument null) are used for hierarchy lookup. Names
     * starting with "measures" are sent to the measure lookup instead of the hierarchy lookup, and
     * an unknown hierarchy throws.
     */
    private static MemberHolder lookupHierarchy(OlapEngineRequestContext requestContext,
                                                OlapSchema schema,
                                                String hierarchyName)
    {
        IOlapSchemaPermission schemaPermissions = requestContext.getSchemaPermissions(schema);
        IOlapDimensionsPermission perms = schemaPermissions.getDimensionsPermissions(null);
        OlapNameContext nameContext = requestContext.getNameContext();

        if (hierarchyName.startsWith("measures")) {
            return lookupMeasures(requestContext, schema, schemaPermissions, nameContext, hierarchyName);
        }

        OlapHierarchy hierarchy = schema.lookupHierarchyByUniqueName(perms, nameContext, hierarchyName);
        if (hierarchy == null) {
            throw new RuntimeException("missing hierarchy: " + hierarchyName);
        }

        return new HierarchyMemberHolder(requestContext, schema, hierarchy);
    }

    private static MemberHolder lookupMeasures(OlapEngineRequestContext requestContext, OlapSchema schema, IOlapSchemaPermission perms, OlapNameContext nameContext, String hierarchyName) {
        // The exact name "measures" collects the permitted measures of every permitted cube, in
        // the order getCubes returns the cubes.
        if (hierarchyName.equals("measures")) {
            List<OlapMeasureMember> allMembers = new ArrayList<>();

            List<OlapCube> cubes = schema.getCubes(perms);
            for (OlapCube cube : cubes) {
                List<OlapMeasureMember> members = getMeasures(perms, cube);
                allMembers.addAll(members);
            }
            
            return new MeasureMemberHolder(requestContext, schema, allMembers);
        }

        // Otherwise the text after the first ":" names the cube: "measures:Sales" gives "Sales".
        // Without a ":", indexOf returns -1 and substring(0) keeps the whole name, so "measuresX"
        // looks up a cube named "measuresX".
        int pos = hierarchyName.indexOf(":");
        String cubeName = hierarchyName.substring(pos + 1);
        // "measures:" leaves an empty cube name and is rejected here, before any cube lookup.
        if (CdStringUtils.isEmpty(cubeName)) {
            throw new RuntimeException("missing cube name: " + hierarchyName);
        }

        OlapCube cube = schema.lookupCubeByName(perms, nameContext, cubeName);
        if (cube == null) {
            throw new RuntimeException("missing cube: [" + cubeName + "] >> " + hierarchyName);
        }

        List<OlapMeasureMember> members = getMeasures(perms, cube);
        return new MeasureMemberHolder(requestContext, schema, members);
    }

    /**
     * Measures are filtered through the member filter of the dimension permissions for that
     * specific cube, so hidden measures never become lookup candidates.
     */
    private static List<OlapMeasureMember> getMeasures(IOlapSchemaPermission perms, OlapCube cube) {
        IOlapDimensionsPermission dimPerms = perms.getDimensionsPermissions(cube);
        OlapMemberFilter memberPerms = dimPerms.getMemberFilter();
        OlapMeasuresDimension measures = cube.getMeasuresDimension();
        return measures.getMeasureMembers(memberPerms);
    }

    /**
     * Returns null until onTableProcessingCompleted has run; the listener-based constructor fills
     * it only when the table reports completion.
     */
    public byte[] toJson() {
        return json;
    }

    ///////////////////////
    // helper classes
    ///////////////////////

    static class Guts {
        /**
         * Built first because the header builder needs its axis column indices to know which
         * columns to skip.
         */
        private final AxisBuilder axisBuilder;
        /**
         * Non-null exactly when at least one axis column is configured; it gets one tuple per
         * processed row.
         */
        @Nullable
        private final List<IResTuple> axisTuples;

        /**
         * One tuple per non-axis column, in column order. It is computed once from column names,
         * not from row data.
         */
        private final List<IResTuple> headerTuples;
        /**
         * Non-axis values in row-major order; its size is the row count times the header tuple
         * count.
         */
        private final List<OlapScalarEntity> cells;

        public Guts(OlapEngineRequestContext requestContext,
                    OlapSchema schema,
                    @Nullable String axisColumns,
                    @Nullable String axisMdxBuilder,
                    @Nullable String headerMdxBuilder,
                    List<IOlapBuilderDataColumnDef> columns)
        {
            // Parsing the axis spec here can throw, for example on a non-numeric column index or
            // an unknown hierarchy. In that case Guts is never assigned.
            this.axisBuilder = new AxisBuilder(requestContext, schema,
                                               axisColumns, axisMdxBuilder
            );

            if (!this.axisBuilder.axisColumns.isEmpty()) {
                this.axisTuples = new ArrayList<>();
            } else {
                this.axisTuples = null;
            }

            HeaderHierarchyBuilder headerBuilder = extractHeaderHierarchyBuilder(requestContext, schema, headerMdxBuilder);
            this.headerTuples = headerBuilder.process(axisBuilder, columns);

            this.cells = new ArrayList<>();
        }
    }

    /**
     * Parses the axis column indices and their hierarchy specs once, then turns each row's axis
     * values into a single row tuple.
     */
    static class AxisBuilder {
        final OlapEngineRequestContext requestContext;
        final OlapSchema schema;
        /**
         * Indices keep the order given in the spec, duplicates included.
         */
        final List<Integer> axisColumns;
        /**
         * Columns naming the same hierarchy share one builder, so this list can be shorter than
         * axisColumns.
         */
        final List<AxisHierarchyBuilder> hierarchyBuilders;

        AxisBuilder(OlapEngineRequestContext requestContext, OlapSchema schema, String axisColumns,
                    @Nullable String axisMdxBuilders)
        {
            this.requestContext = requestContext;
            this.schema = schema;
            this.axisColumns = extractAxisColumns(axisColumns);
            this.hierarchyBuilders = extractHierarchyBuilders(this.axisColumns, axisMdxBuilders);
        }

        /**
         * Splits on commas and skips empty pieces: "1,,3" gives [1,3], and null or "" gives an
         * empty list. Integer.parseInt does not trim, so " 2" throws NumberFormatException.
         */
        List<Integer> extractAxisColumns(@Nullable String axisInfo) {
            List<Integer> axes = new ArrayList<>();
            if (CdStringUtils.isNotEmpty(axisInfo)) {
                String[] columns = axisInfo.split(",");
                for (String column : columns) {
                    if (CdStringUtils.isNotEmpty(column)) {
                        axes.add(Integer.parseInt(column));
                    }
                }
            }
            return axes;
        }

        /**
         * Called once per axis column in spec order, so builders appear in the order their
         * hierarchy is first named.
         */
        List<AxisHierarchyBuilder> extractHierarchyBuilders(List<Integer> axisColumns,
                                                            @Nullable String axisMdxBuilders)
        {
            List<AxisHierarchyBuilder> builders = new ArrayList<>();

            JsonValue buildersInfo;
            if (CdStringUtils.isNotEmpty(axisMdxBuilders)) {
                JsonParser jsonParser = new JsonParser();
                buildersInfo = jsonParser.parseGoogleDataSource(axisMdxBuilders);
            } else {
                buildersInfo = JsonNull.INSTANCE;
                axisMdxBuilders = "";
            }
            
            for (Integer axisColumn : axisColumns) {
                extractHierarchyBuilder(builders, axisColumn, axisMdxBuilders, buildersInfo);
            }
            return builders;
        }

        void extractHierarchyBuilder(List<AxisHierarchyBuilder> builders,
                                     int axisColumn,
                                     String axisMdxBuilders,
                                     JsonValue buildersInfo)
        {
            // The key is the column index as text, so column 2 reads entry "2". A null entry gives
            // a builder that shows the raw cell value.
            JsonValue builderInfo = buildersInfo.getValue("" + axisColumn);
            if (builderInfo.isNull()) {
                AxisHierarchyBuilder builder = new AxisNoHierarchyBuilder(axisColumn);
                builders.add(builder);
                return;
            }

            // Accepted entries have the form {"un":{"type":"hierarchy","value":<name>}}; any other
            // form reaches the throw below.
            JsonValue builderInfoUniqueName = builderInfo.getValue("un");
            JsonValue builderInfoUniqueNameType = builderInfoUniqueName.getValue("type");
            if (builderInfoUniqueNameType instanceof JsonString) {
                String type = ((JsonString) builderInfoUniqueNameType).getValue();
                if (type.equals("hierarchy")) {
                    JsonValue builderInfoUniqueNameHierarchy = builderInfoUniqueName.getValue("value");
                    if (builderInfoUniqueNameHierarchy.isNull()) {
                        return;
                    } else if (builderInfoUniqueNameHierarchy instanceof JsonString) {
                        String hierarchy = ((JsonString) builderInfoUniqueNameHierarchy).getValue();
                        extractHierarchyBuilder(builders, axisColumn, hierarchy);
                        return;
                    }
                }
            }

            throw new RuntimeException("internal error: unexpected axis MDX builder: " + axisMdxBuilders);
        }

        /**
         * When a builder for this hierarchy name already exists, the column is added to it.
         * Columns 1 and 3 that both name H give one builder over [1,3] that resolves a two-key
         * member. The hierarchy lookup runs once per distinct name.
         */
        void extractHierarchyBuilder(List<AxisHierarchyBuilder> builders,
                                     int axisColumn,
                                     String hierarchyName)
        {
            AxisActualHierarchyBuilder existingBuilder = null;
            for (AxisHierarchyBuilder builder : builders) {
                if (builder.hierarchyName.equals(hierarchyName)) {
                    existingBuilder = (AxisActualHierarchyBuilder) builder;
                }
            }

            if (existingBuilder == null) {
                MemberHolder hierarchy = lookupHierarchy(requestContext, schema, hierarchyName);
                existingBuilder = new AxisActualHierarchyBuilder(hierarchyName, hierarchy, axisColumn);
                builders.add(existingBuilder);
            } else {
                existingBuilder.axisColumns.add(axisColumn);
            }
        }


        /**
         * With one builder, its tuple is returned as is, so a wrapped tuple passes through whole.
         * With several, each must yield exactly one member, and the members are combined into one
         * tuple in builder order.
         */
        IResTuple process(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
            if (this.hierarchyBuilders.size() == 1) {
                AxisHierarchyBuilder hierarchyBuilder = hierarchyBuilders.get(0);
                return hierarchyBuilder.process(columns, row);
            }

            List<IResMember> axisTuple = new ArrayList<>();

            for (AxisHierarchyBuilder hierarchyBuilder : hierarchyBuilders) {
                IResTuple tuple = hierarchyBuilder.process(columns, row);

                // A builder returning a multi-member tuple cannot be flattened into the combined
                // tuple, so it fails here.
                int memberCount = tuple.getMemberCount();
                if (memberCount != 1) {
                    throw new RuntimeException("internal error: hierarchy builder creating a tuple(" +
                                               memberCount + ") not supported : " + tuple);
                }
                IResMember member = tuple.getMember(0);

                axisTuple.add(member);
            }

            // TODO: create a tuple of N?
            return new GviDsQueryResTuple(axisTuple);
        }
    }


    /**
     * Resolves key values to a member: it tries the holder's lookup first, then falls back to a
     * synthesized member named after the values.
     */
    private static abstract class AxisHierarchyResolver {


        IResMember resolveMember(@Nullable MemberHolder hierarchy, List<OlapScalarEntity> entities) {
            // One value takes the single-key path; any other count, including zero, is joined into
            // a composite name unless the holder finds a member.
            if (entities.size() == 1) {
                return resolveSingleKeyMember(hierarchy, entities.get(0));
            } else {
                return resolveMultiKeyMember(hierarchy, entities);
            }
        }

        IResMember resolveSingleKeyMember(@Nullable MemberHolder hierarchy,
                                          OlapScalarEntity entity)
        {
            // A null holder, or a lookup returning null, leads to the synthesized member, so an
            // unknown value still yields a member instead of failing.
            if (hierarchy != null) {
                OlapMember member = hierarchy.lookupMember(Collections.singletonList(entity));
                if (member != null) {
                    return member;
                }
            }

            String name = entity.asString();
            return new GviDsQueryResMember(name, true);
        }

        IResMember resolveMultiKeyMember(@Nullable MemberHolder hierarchy,
                                         List<OlapScalarEntity> entities)
        {
            if (hierarchy != null) {
                OlapMember member = hierarchy.lookupMember(entities);
                if (member != null) {
                    return member;
                }
            }

            // TODO: how to represent a multi key member?
            StringBuilder sb = new StringBuilder();
            for (int ii = 0, iin = entities.size(); ii < iin; ++ii) {
                if (ii > 0) {
                    sb.append(",");
                }

                OlapScalarEntity entity = entities.get(ii);

                String name = entity.asString();
                sb.append(name);
            }
            return new GviDsQueryResMember(sb.toString(), true);
        }
    }

    /**
     * hierarchyName is the key used to merge axis columns into one builder in
     * extractHierarchyBuilder.
     */
    private static abstract class AxisHierarchyBuilder
        extends AxisHierarchyResolver
    {
        final String hierarchyName;

        AxisHierarchyBuilder(String hierarchyName) {
            this.hierarchyName = hierarchyName;
        }

        abstract IResTuple process(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row);
    }

    private static class AxisNoHierarchyBuilder
        extends AxisHierarchyBuilder
    {
        final int axisColumn;

        AxisNoHierarchyBuilder(int axisColumn) {
            // The synthetic name differs for each column index (column 4 gives
            // "ic3_hierarchy_axis_4"), so these builders are never merged with another column's
            // builder.
            super("ic3_hierarchy_axis_" + axisColumn);
            this.axisColumn = axisColumn;
        }

        @Override
        IResTuple process(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
            // Scans for the configured index. An index at or beyond the column count, or a
            // negative one, falls through to the exception.
            for (int idx = 0, n = columns.size(); idx < n; ++idx) {
                if (this.axisColumn == idx) {
                    IOlapBuilderDataColumnDef column = columns.get(idx);
                    OlapScalarEntity value = row.getJavaNativeDataValueAsScalarEntity(column);

                    // A wrapped entity that already holds a result member or tuple is returned
                    // unchanged. Every other value, including a wrapped value of another type,
                    // becomes a member named by its string form.
                    if (value instanceof OlapWrappedEntity) {
                        OlapWrappedEntity wrapped = (OlapWrappedEntity) value;
                        Object underlying = wrapped.asValue();
                        if (underlying instanceof IResMember) {
                            return (IResMember) underlying;
                        } else if (underlying instanceof IResTuple) {
                            return (IResTuple) underlying;
                        }
                    }

                    String name = value.asString();
                    return new GviDsQueryResMember(name, true);
                }
            }

            throw new RuntimeException("internal error: missing columns [" + hierarchyName + "]" +
                                       "[" + axisColumn + "][" + columns.size() + "]");
        }
    }

    private static class AxisActualHierarchyBuilder
        extends AxisHierarchyBuilder
    {
        final MemberHolder hierarchy;
        /**
         * Lists every axis column naming this hierarchy, in the order they were registered.
         */
        final List<Integer> axisColumns;

        AxisActualHierarchyBuilder(String hierarchyName, MemberHolder hierarchy, int axisColumn) {
            super(hierarchyName);
            this.hierarchy = hierarchy;
            this.axisColumns = new ArrayList<>();
            this.axisColumns.add(axisColumn);
        }

        @Override
        IResTuple process(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
            List<OlapScalarEntity> entities = new ArrayList<>();

            // Values are gathered in table column order, not registration order: columns [3,1]
            // yield the value of column 1 first, then column 3.
            for (int idx = 0, n = columns.size(); idx < n; ++idx) {
                if (axisColumns.contains(idx)) {
                    IOlapBuilderDataColumnDef column = columns.get(idx);
                    OlapScalarEntity value = row.getJavaNativeDataValueAsScalarEntity(column);
                    entities.add(value);
                }
            }

            return resolveMember(hierarchy, entities);
        }
    }

    /**
     * Builds axis 0 from column names, skipping the axis columns; unlike the axis builders, it
     * never reads row data.
     */
    static abstract class HeaderHierarchyBuilder
        extends AxisHierarchyResolver
    {
        abstract List<IResTuple> process(AxisBuilder axisBuilder, List<IOlapBuilderDataColumnDef> columns);
    }

    static class HeaderNoHierarchyBuilder
        extends HeaderHierarchyBuilder
    {
        @Override
        List<IResTuple> process(AxisBuilder axisBuilder, List<IOlapBuilderDataColumnDef> columns) {
            List<IResTuple> tuples = new ArrayList<>();

            for (int idx = 0; idx < columns.size(); ++idx) {
                if (!axisBuilder.axisColumns.contains(idx)) {
                    IOlapBuilderDataColumnDef column = columns.get(idx);
                    String name = column.getName();

                    // With no holder, each header is a synthesized member carrying the column
                    // name.
                    IResMember member = resolveSingleKeyMember(null, new OlapStringEntity(name));
                    tuples.add(new GviDsQueryResTuple(member));
                }
            }

            return tuples;
        }
    }

    static class HeaderActualHierarchyBuilder
        extends HeaderHierarchyBuilder
    {
        final MemberHolder hierarchy;

        HeaderActualHierarchyBuilder(MemberHolder hierarchy) {
            this.hierarchy = hierarchy;
        }

        @Override
        List<IResTuple> process(AxisBuilder axisBuilder, List<IOlapBuilderDataColumnDef> columns) {
            List<IResTuple> tuples = new ArrayList<>();

            for (int idx = 0; idx < columns.size(); ++idx) {
                if (!axisBuilder.axisColumns.contains(idx)) {
                    IOlapBuilderDataColumnDef column = columns.get(idx);
                    String name = column.getName();

                    // Each column name is tried as a single key in the configured hierarchy. With
                    // a measures holder, a column named "amount" matches a measure named "Amount",
                    // and unmatched names fall back to plain members.
                    IResMember member = resolveSingleKeyMember(hierarchy, new OlapStringEntity(name));
                    tuples.add(new GviDsQueryResTuple(member));
                }
            }

            return tuples;
        }
    }


    /**
     * Wraps a member source for resolution; lookupMember returns null when nothing matches, so
     * callers fall back to synthesized members.
     */
    static abstract class MemberHolder {
        final OlapEngineRequestContext requestContext;
        final OlapSchema schema;

        public MemberHolder(OlapEngineRequestContext requestContext, OlapSchema schema) {
            this.requestContext = requestContext;
            this.schema = schema;
        }

        @Nullable
        abstract OlapMember lookupMember(List<OlapScalarEntity> entities);
    }

    static class HierarchyMemberHolder
        extends MemberHolder
    {
        final OlapHierarchy hierarchy;

        HierarchyMemberHolder(OlapEngineRequestContext requestContext, OlapSchema schema,
                              OlapHierarchy hierarchy)
        {
            super(requestContext, schema);
            this.hierarchy = hierarchy;
        }

        @Nullable
        @Override
        OlapMember lookupMember(List<OlapScalarEntity> entities) {
            // Permissions and the name context are fetched on every call, which is once per row
            // for axis columns and once per header column.
            IOlapSchemaPermission schemaPermissions = requestContext.getSchemaPermissions(schema);
            IOlapDimensionsPermission perms = schemaPermissions.getDimensionsPermissions(null);
            OlapNameContext nameContext = requestContext.getNameContext();

            return hierarchy.lookupMemberForDataSourceQuery(nameContext, perms, entities);
        }
    }

    static class MeasureMemberHolder
        extends MemberHolder
    {
        final List<OlapMeasureMember> measures;

        MeasureMemberHolder(OlapEngineRequestContext requestContext, OlapSchema schema,
                            List<OlapMeasureMember> measures)
        {
            super(requestContext, schema);
            this.measures = measures;
        }

        @Nullable
        @Override
        OlapMember lookupMember(List<OlapScalarEntity> entities) {
            // Measures are matched by a single name only, so a composite key from several columns
            // never resolves to a measure.
            if (entities.size() != 1) {
                return null;
            }

            OlapScalarEntity entity = entities.get(0);

            String name = entity.asString();
            // A linear, case-insensitive scan where the first match wins. When measures from
            // several cubes share a name, the earliest cube in the list is chosen.
            for (OlapMeasureMember measure : measures) {
                String measureName = measure.getName(requestContext.getNameContext());
                if (measureName.equalsIgnoreCase(name)) {
                    return measure;
                }
            }

            return null;
        }
    }
}
