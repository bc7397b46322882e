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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderMeasureGroupUniqueName;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Adds an empty measure to a measure group.
 */
@SuppressWarnings("unused")
public class UxCreateMeasureQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance that createAction builds its actions against.
     */
    public static final UxCreateMeasureQueryMeta CreateMeasure = new UxCreateMeasureQueryMeta();

    protected UxCreateMeasureQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateMeasure);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both parameter names have to match the fields written by createAction, "measureGroup"
        // and "name".
        UxBuilderMeasureGroupUniqueName measureGroupName = params.getExistingMeasureGroupNameParameter("measureGroup");
        String measureName = params.getExistingStringParameter("name");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "CreateMeasure", (lock, schema) -> {
                // The check for an existing measure runs before anything is created. A name that
                // is already taken leaves the group unchanged and is reported as
                // PARAM_UNEXPECTED_VALUE on the "name" parameter.
                IOlapBuilderBaseFactsDef facts = UxBuilderEntities.measureGroup(lock, schema, measureGroupName).measureGroup;
                if (facts.getDefinedMeasure(measureName) != null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "name", measureName));
                }
                IOlapBuilderMeasureDef measure = facts.createEmptyMeasure();
                // The name is set before the measure is handed to addOrUpdateMeasureForUx, so the
                // group receives a measure that already has its name.
                measure.setName(measureName);
                facts.addOrUpdateMeasureForUx(measure);
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateMeasure, schemaId)
            .withParams(new UxField(babylon, "measureGroup", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "name", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
