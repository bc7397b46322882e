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

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the MDX script of the schema definition.
 */
@SuppressWarnings("unused")
public class UxSaveSchemaScriptQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance, also used by the script query to offer the save action.
     */
    public static final UxSaveSchemaScriptQueryMeta SaveSchemaScript = new UxSaveSchemaScriptQueryMeta();

    protected UxSaveSchemaScriptQueryMeta() {
        super(UxConsoleConstants.QueryName.SaveSchemaScript);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The revision the client read, as sent back by the script query's reply. updateSchema
        // receives it together with the change.
        int revNumber = params.getExistingIntegerParameter("revNumber");
        // A missing content parameter defaults to the empty string, so omitting it saves an empty
        // script.
        String content = params.getStringParameter("content", "");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, revNumber, "save script", (lock, schema) -> {
                // The whole script is replaced by the content; nothing is merged.
                schema.getSchema(lock).setScript(content);
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // revNumber is an integer field, and content is an MDX field whose meta flags differ from
        // those of revNumber.
        return new UxActionBuilder(context, SaveSchemaScript, schemaId)
            .withParams(new UxField(babylon, "revNumber", new UxFieldMeta(UxFieldTypes.INTEGER, false, true, true), new UxFieldValue()), new UxField(babylon, "content", new UxFieldMeta(UxFieldTypes.MDX, true, false, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
