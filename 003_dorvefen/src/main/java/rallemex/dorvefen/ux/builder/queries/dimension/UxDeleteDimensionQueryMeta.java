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
import rallemex.dorvefen.ux.builder.common.UxBuilderEntityQueries;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderDimensionUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaConstraintHelper;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a dimension of the schema definition.
 */
@SuppressWarnings("unused")
public class UxDeleteDimensionQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance of this query meta. The constructor is protected.
     */
    public static final UxDeleteDimensionQueryMeta DeleteDimension = new UxDeleteDimensionQueryMeta();

    protected UxDeleteDimensionQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteDimension);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The unique name is parsed from "dimension", in the form that createAction writes with
        // asUrlParam().
        UxBuilderDimensionUniqueName name = params.getExistingDimensionNameParameter("dimension");
        // Parsing only captures the name. The lambda runs when the Delete query executes, with the
        // lock and schema that query supplies.
        return new UxBuilderEntityQueries.Delete(this, params.getRequestId(), schemaId, (lock, schema) -> {
                IOlapBuilderDimensionDef dimension = UxBuilderEntities.dimension(lock, schema, name);
                // The constraint helper is called first, while the dimension is still part of the
                // schema. The removal comes after it.
                UxBuilderSchemaConstraintHelper.onDimensionDeletion(lock, schema, dimension);
                schema.getSchema(lock).removeDimension(dimension);
            });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderDimensionUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Unlike the other actions here, this one is built with withOkCancel. The "dimension"
        // field is prefilled with the name of the dimension to delete.
        return new UxActionBuilder(context, DeleteDimension, schemaId)
            .withOkCancel()
            .withParams(new UxField(babylon, "dimension", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
