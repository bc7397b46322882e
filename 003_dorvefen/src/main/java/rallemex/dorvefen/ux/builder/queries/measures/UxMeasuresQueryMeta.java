package rallemex.dorvefen.ux.builder.queries.measures;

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
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderMeasureUniqueName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The measures of the measure groups of a schema definition.
 */
@SuppressWarnings("unused")
public class UxMeasuresQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Single shared instance; the constructor is protected, so the query is registered under this
     * one name.
     */
    public static final UxMeasuresQueryMeta Measures = new UxMeasuresQueryMeta();

    protected UxMeasuresQueryMeta() {
        super(UxConsoleConstants.QueryName.Measures);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Lists one row per defined measure of every measure group the schema visits. The header
        // names after the lambda must follow the order of the row's values: measure name, then
        // cube, group and aggregation.
        return new UxBuilderListQuery(this, params.getRequestId(), schemaId, params.getTableOptions(), (context, lock, schema, rows) -> {
            schema.forEachMeasureGroups(lock, facts -> {
                // The defined measures come back as plain objects. Anything that is not an
                // IOlapBuilderMeasureDef fails the cast with a ClassCastException.
                for (Object measure_ : facts.measureGroup.getDefinedMeasures()) {
                    IOlapBuilderMeasureDef measure = (IOlapBuilderMeasureDef) measure_;
                    // The name pairs the measure's UUID with its path. For example, a measure
                    // Amount in group Orders of cube Sales gets the path [Sales, Orders, Amount].
                    UxBuilderMeasureUniqueName name = new UxBuilderMeasureUniqueName(measure.getUUID(),
                        List.of(facts.cube.getName(), facts.measureGroup.getName(), measure.getName()));
                    // The first action opens the measure and the extra one deletes it; both use
                    // the same unique name. String.valueOf turns a null aggregation type into the
                    // text "null".
                    rows.add(new UxBuilderListQuery.Row(measure.getName(), UxMeasureQueryMeta.createAction(context, schemaId, name),
                                                        facts.cube.getName(), facts.measureGroup.getName(), String.valueOf(measure.getAggregationType()))
                        .withAction(UxDeleteMeasureQueryMeta.createAction(context, schemaId, name)));
                }
            });
        }, "measure", "cube", "measureGroup", "aggregation");
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, Measures, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
