package rallemex.dorvefen.ux.builder.queries.dimension;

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
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.dorvefen.ux.builder.model.UxBuilderDimensionUniqueName;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Copies a dimension (new id and hierarchy uuids) under a new name.
 */
@SuppressWarnings("unused")
public class UxDuplicateDimensionQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; the query is registered under the DuplicateDimension query name.
     */
    public static final UxDuplicateDimensionQueryMeta DuplicateDimension = new UxDuplicateDimensionQueryMeta();

    protected UxDuplicateDimensionQueryMeta() {
        super(UxConsoleConstants.QueryName.DuplicateDimension);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both parameters are read with the "Existing" getters, so a duplicate always has a source
        // dimension and a new name.
        UxBuilderDimensionUniqueName dimensionName = params.getExistingDimensionNameParameter("dimension");
        String newName = params.getExistingStringParameter("newName");
        // The copy and the rename run inside updateSchema, under the lock it hands to the
        // callback.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "DuplicateDimension", (lock, schema) -> {
                // The dimension is looked up in the copy, not in schema, and is then added to
                // schema. The instance that gets renamed and re-identified is therefore the one
                // from copy, not the one schema still holds.
                UxBuilderSchema copy = service.copyOf(lock, schema);
                IOlapBuilderDimensionDef dimension = UxBuilderEntities.dimension(lock, copy, dimensionName);
                // Only OlapBuilderBaseDimension offers setName and resetId. Any other kind is
                // rejected as an unexpected value of the "dimension" parameter.
                if (!(dimension instanceof OlapBuilderBaseDimension baseDimension)) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "dimension", dimensionName.asString()));
                }
                // Rename and reset the id before the add, so the dimension enters schema already
                // under its new name and id.
                baseDimension.setName(newName);
                baseDimension.resetId();
                schema.getSchema(lock).addDimension(baseDimension);
                // The reply carries newName, the name of the dimension just added.
                return UxReply.actionSuccess(new UxActionPerformed(true, newName));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DuplicateDimension, schemaId)
            .withParams(new UxField(babylon, "dimension", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "newName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
