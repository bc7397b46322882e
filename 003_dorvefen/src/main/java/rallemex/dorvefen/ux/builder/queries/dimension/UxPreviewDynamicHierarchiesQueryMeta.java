package rallemex.dorvefen.ux.builder.queries.dimension;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderDynamicHierarchies;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderDimensionUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The hierarchies a multi-level dimension would create from the columns of its table with the
 * dynamic hierarchy patterns (the parameters, else those of the dimension): hierarchy name and
 * its level columns. A column matching dynHierIsColumn goes to the hierarchy named by
 * dynHierName (else the column name).
 */
@SuppressWarnings("unused")
public class UxPreviewDynamicHierarchiesQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; the query is registered under the PreviewDynamicHierarchies query name.
     */
    public static final UxPreviewDynamicHierarchiesQueryMeta PreviewDynamicHierarchies = new UxPreviewDynamicHierarchiesQueryMeta();

    /**
     * levels and columns are parallel lists: levels.get(i) is the level name derived from the
     * column named columns.get(i). preview always appends to both together.
     */
    public static class UxDynamicHierarchy {
        private final String name;
        private final List<String> levels = new ArrayList<>();
        private final List<String> columns = new ArrayList<>();

        UxDynamicHierarchy(String name) {
            this.name = name;
        }
    }

    /**
     * Reply of the preview: one entry per hierarchy, in the order preview returns them.
     */
    public static class UxDynamicHierarchies extends UxActionResult {
        private final List<UxDynamicHierarchy> hierarchies;

        public UxDynamicHierarchies(List<UxDynamicHierarchy> hierarchies) {
            this.hierarchies = hierarchies;
        }
    }

    protected UxPreviewDynamicHierarchiesQueryMeta() {
        super(UxConsoleConstants.QueryName.PreviewDynamicHierarchies);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderDimensionUniqueName name = params.getExistingDimensionNameParameter("dimension");
        // The three patterns are optional. Only a null parameter falls back to the dimension's own
        // pattern. An empty dynHierIsColumn is still used, and it yields an empty preview.
        String isColumn = params.getStringParameter("dynHierIsColumn");
        String hierName = params.getStringParameter("dynHierName");
        String levelName = params.getStringParameter("dynHierLevelName");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.readSchema(id, (lock, schema) -> {
                IOlapBuilderDimensionDef dimension = UxBuilderEntities.dimension(lock, schema, name);
                // Only a multi-level dimension has patterns to fall back to. For any other kind, a
                // missing parameter stays null.
                OlapBuilderMultiLevelDimension multiLevel = dimension instanceof OlapBuilderMultiLevelDimension d ? d : null;
                return UxReply.actionSuccess(new UxDynamicHierarchies(preview(dimension.getDataView(),
                    isColumn != null ? isColumn : multiLevel != null ? multiLevel.getDynHierIsColumn() : null,
                    hierName != null ? hierName : multiLevel != null ? multiLevel.getDynHierName() : null,
                    levelName != null ? levelName : multiLevel != null ? multiLevel.getDynHierLevelName() : null)));
            }));
    }

    /**
     * Returns a new mutable list, empty when there is no table or no isColumn pattern (null or
     * empty).
     */
    static List<UxDynamicHierarchy> preview(IOlapBuilderTabularDataDef tabularData, String isColumn, String hierName, String levelName) {
        // Keys compare ignoring case. Columns whose names come out as "Geo" and "GEO" fill one
        // hierarchy, named "Geo" if that spelling is seen first. The result is sorted by name
        // ignoring case.
        Map<String, UxDynamicHierarchy> hierarchies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (tabularData == null || isColumn == null || isColumn.isEmpty()) {
            return new ArrayList<>();
        }
        OlapBuilderDynamicHierarchies.Solver isColumnSolver = new OlapBuilderDynamicHierarchies.Solver(isColumn);
        OlapBuilderDynamicHierarchies.Solver nameSolver = new OlapBuilderDynamicHierarchies.Solver(hierName);
        OlapBuilderDynamicHierarchies.Solver levelSolver = new OlapBuilderDynamicHierarchies.Solver(levelName);
        // Only selected columns count, and in their order, so levels within a hierarchy follow
        // column order.
        for (IOlapBuilderDataColumnDef column : tabularData.getSelectedColumns()) {
            if (!isColumnSolver.matches(column)) {
                continue;
            }
            String name = nameSolver.group(column, column.getName());
            // A column with no derived hierarchy name belongs to no hierarchy, even though it
            // matched isColumn.
            if (name == null || name.isEmpty()) {
                continue;
            }
            UxDynamicHierarchy hierarchy = hierarchies.computeIfAbsent(name, UxDynamicHierarchy::new);
            // The level pattern gets the hierarchy name as its second argument, where the name
            // pattern got the column name.
            hierarchy.levels.add(levelSolver.group(column, name));
            hierarchy.columns.add(column.getName());
        }
        return new ArrayList<>(hierarchies.values());
    }
}
