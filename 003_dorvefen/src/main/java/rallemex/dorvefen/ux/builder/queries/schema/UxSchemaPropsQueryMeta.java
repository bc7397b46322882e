package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaProps;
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
import rallemex.dorvefen.ux.common.model.UxModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The model of the schema definition properties.
 */
@SuppressWarnings("unused")
public class UxSchemaPropsQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance.
     */
    public static final UxSchemaPropsQueryMeta SchemaProps = new UxSchemaPropsQueryMeta();

    protected UxSchemaPropsQueryMeta() {
        super(UxConsoleConstants.QueryName.SchemaProps);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The props model is built from the definition read under the lock.
        // UxSaveSchemaPropsQueryMeta::createAction is handed to the read query as the factory for
        // the save action.
        return new UxBuilderEntityQueries.Read(this, params.getRequestId(), schemaId, (lock, schema) -> new UxBuilderSchemaProps(schema.getSchema(lock)), UxSaveSchemaPropsQueryMeta::createAction);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Opened as an internal view, like the other per-schema views in this package.
        return new UxActionBuilder(context, SchemaProps, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
