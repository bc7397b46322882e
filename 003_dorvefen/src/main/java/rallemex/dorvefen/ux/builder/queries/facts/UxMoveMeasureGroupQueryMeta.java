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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderBaseFacts;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.ux.builder.model.UxBuilderCubeUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.model.UxBuilderMeasureGroupUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a measure group to another cube of the schema definition.
 */
@SuppressWarnings("unused")
public class UxMoveMeasureGroupQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance that createAction builds its action from.
     */
    public static final UxMoveMeasureGroupQueryMeta MoveMeasureGroup = new UxMoveMeasureGroupQueryMeta();

    protected UxMoveMeasureGroupQueryMeta() {
        super(UxConsoleConstants.QueryName.MoveMeasureGroup);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both parameter names must match the fields declared in createAction. The names are only
        // parsed here; the entities are looked up again when the update runs.
        UxBuilderMeasureGroupUniqueName name = params.getExistingMeasureGroupNameParameter("measureGroup");
        UxBuilderCubeUniqueName cubeName = params.getExistingCubeNameParameter("cube");
        // The move runs inside updateSchema, and the lambda receives the schema lock. Cube and
        // measure group are therefore resolved against the schema state at that moment, not at
        // parse time.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "MoveMeasureGroup", (lock, schema) -> {
                UxBuilderSchema.MeasureGroup facts = UxBuilderEntities.measureGroup(lock, schema, name);
                IOlapBuilderCubeDef target = UxBuilderEntities.cube(lock, schema, cubeName);
                // The comparison is by reference. Naming the cube that already holds the group
                // changes nothing and still replies success. The group is removed from its old
                // cube before it is added to the target.
                if (target != facts.cube) {
                    ((OlapBuilderCube) facts.cube).removeFacts(facts.measureGroup);
                    ((OlapBuilderCube) target).addFacts(facts.measureGroup);
                    // Only OlapBuilderBaseFacts carries a back reference to its cube. Other
                    // measure group kinds are just moved between the two cubes' lists.
                    if (facts.measureGroup instanceof OlapBuilderBaseFacts baseFacts) {
                        baseFacts.setCube(target);
                    }
                }
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, MoveMeasureGroup, schemaId)
            .withParams(new UxField(babylon, "measureGroup", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "cube", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
