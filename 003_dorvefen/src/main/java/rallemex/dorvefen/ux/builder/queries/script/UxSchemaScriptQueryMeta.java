package rallemex.dorvefen.ux.builder.queries.script;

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
import rallemex.dorvefen.builder.model.impl.OlapBuilderScript;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefFileReplyPayload;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The MDX script of the schema definition, with its revision and the action saving it.
 */
@SuppressWarnings("unused")
public class UxSchemaScriptQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance.
     */
    public static final UxSchemaScriptQueryMeta SchemaScript = new UxSchemaScriptQueryMeta();

    protected UxSchemaScriptQueryMeta() {
        super(UxConsoleConstants.QueryName.SchemaScript);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchema(id, (lock, schema) -> {
            OlapBuilderScript script = schema.getScript(lock);
            // A missing script and a script with null content both show as empty text, so the
            // editor always gets a string.
            String content = script != null && script.getContent() != null ? script.getContent() : "";
            // The reply pairs the content with the revision number read under the same lock. The
            // client can send that number back as revNumber with the attached save action.
            return UxReply.success(new UxSchemaDefFileReplyPayload(content, lock.getRevNumber(), UxSaveSchemaScriptQueryMeta.createAction(context, id)));
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, SchemaScript, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
