package rallemex.dorvefen.ux.builder.queries.facts;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.dorvefen.ux.builder.common.UxBuilderListQuery;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;

import java.util.ArrayList;
import java.util.Map;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * For every measure group, its links to the dimensions (link type, fact and dimension columns).
 */
@SuppressWarnings("unused")
public class UxFactsLinksOverviewQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; the query is registered under the FactsLinksOverview query name.
     */
    public static final UxFactsLinksOverviewQueryMeta FactsLinksOverview = new UxFactsLinksOverviewQueryMeta();

    protected UxFactsLinksOverviewQueryMeta() {
        super(UxConsoleConstants.QueryName.FactsLinksOverview);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The request's table options are handed to the list query together with the rows filled
        // here.
        return new UxBuilderListQuery(this, params.getRequestId(), schemaId, params.getTableOptions(), (context, lock, schema, rows) -> {
            schema.forEachMeasureGroups(lock, facts -> {
                Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> links = facts.measureGroup.getDimensionMap();
                // A measure group with a null dimension map adds no row. There is one row per
                // linked dimension.
                if (links != null) {
                    for (Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> link : links.entrySet()) {
                        IOlapBuilderDataViewLinksDef def = link.getValue();
                        // The trailing column names given to the list query must stay in step with
                        // the values given to each Row.
                        rows.add(new UxBuilderListQuery.Row(facts.measureGroup.getName(), null, facts.cube.getName(), link.getKey().getName(),
                                                            String.valueOf(def.getType()), columnNames(def.getFromColumns()), columnNames(def.getToColumns())));
                    }
                }
            });
        }, "measureGroup", "cube", "dimension", "linkType", "factColumns", "dimensionColumns");
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, FactsLinksOverview, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }

    /**
     * Shared with the CSV download. Null or empty input gives "". Names are joined with ", " in
     * list order, so [a, b] gives "a, b".
     */
    static String columnNames(@Nullable List<IOlapBuilderDataColumnDef> columns) {
        List<String> names = new ArrayList<>();
        if (columns != null) {
            for (IOlapBuilderDataColumnDef column : columns) {
                names.add(column.getName());
            }
        }
        return String.join(", ", names);
    }
}
