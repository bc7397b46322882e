package rallemex.dorvefen.ux.builder.queries.localization;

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
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;

import java.io.IOException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Downloads the localization template (XLS) of a loaded schema: every entity with its localized captions.
 */
@SuppressWarnings("unused")
public class UxDownloadSchemaLocalizationQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance that createAction builds its actions against.
     */
    public static final UxDownloadSchemaLocalizationQueryMeta DownloadSchemaLocalization = new UxDownloadSchemaLocalizationQueryMeta();

    protected UxDownloadSchemaLocalizationQueryMeta() {
        super(UxConsoleConstants.QueryName.DownloadSchemaLocalization);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        boolean withMembers = params.getBooleanParameter("withMembers");
        // Two schemas are involved here: the definition read under the lock, and the engine's
        // loaded schema, which is looked up by the definition's name with READ access. The
        // localization comes from the loaded schema.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchema(id, (lock, schema) -> {
            OlapEngineRequestContext engineContext = context.getOlapEngineRequestContext();
            OlapSchema loadedSchema = engineContext.getOlapEngineComponent().getAuthorizedSchema(engineContext, DorveFenSchemaAccessLockMode.READ, schema.getName());
            // A null loaded schema and a loaded schema without localization both end in the same
            // BUILDER_MODEL_NOT_FOUND reply.
            OlapSchemaLocalization localization = loadedSchema != null ? loadedSchema.getLocalization() : null;
            if (localization == null) {
                return UxReply.error(context, CdError.create(UxErrorCode.BUILDER_MODEL_NOT_FOUND, "localization", schema.getName()));
            }
            try {
                // The whole file is generated into memory before the reply is built. An
                // IOException from generation therefore becomes an error reply, and the attachment
                // writer only copies finished bytes. The file is named after the schema, for
                // example "Sales-localization.xls".
                byte[] xls = UxSchemaLocalizationHelper.generateXlsFile(context, lock, schema, loadedSchema, localization, withMembers);
                return new UxAttachmentExReply(schema.getName() + "-localization.xls", "application/vnd.ms-excel", out -> out.write(xls));
            } catch (IOException ex) {
                return UxReply.error(context, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
            }
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Unlike the other builder actions here, no continuation kind is set. withMembers is a
        // boolean field with an empty default and is passed straight to the generator.
        return new UxActionBuilder(context, DownloadSchemaLocalization, schemaId)
            .withParams(new UxField(babylon, "withMembers", new UxFieldMeta(UxFieldTypes.BOOLEAN, true, false, false), new UxFieldValue()))
            .build();
    }

    /**
     * The reply is marked as attached, matching the UxAttachmentExReply built on success.
     */
    @Override
    public boolean isReplyAttached() {
        return true;
    }
}
