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
 * The dimension of a schema definition as a model to edit.
 */
@SuppressWarnings("unused")
public class UxDimensionQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance of this query meta. The constructor is protected.
     */
    public static final UxDimensionQueryMeta Dimension = new UxDimensionQueryMeta();

    protected UxDimensionQueryMeta() {
        super(UxConsoleConstants.QueryName.Dimension);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderDimensionUniqueName name = params.getExistingDimensionNameParameter("dimension");
        // The lambda resolves the dimension to edit. UxSaveDimensionQueryMeta::createAction
        // supplies the save action offered with that model.
        return new UxBuilderEntityQueries.Read(this, params.getRequestId(), schemaId,
            (lock, schema) -> UxBuilderEntities.dimension(lock, schema, name), UxSaveDimensionQueryMeta::createAction);
    }
    /**
     * Builds the URL with the "dimension" param in the same form that doParseQuery reads back.
     */
    public UxUrl createQueryUrl(UxSchemaId schemaId, UxBuilderDimensionUniqueName name) {
        return createQueryUrl(schemaId).addParam("dimension", name.asUrlParam());
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderDimensionUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        // This action opens the dimension through its URL with OPEN_INTERNAL, whereas the other
        // actions here post params and show a RESULT.
        return new UxActionBuilder(context, Dimension, schemaId)
            .withUrl(Dimension.createQueryUrl(schemaId, name))
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
