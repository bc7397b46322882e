package rallemex.dorvefen.ux.builder.code.queries;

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
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletion;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSchemaContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSuggestion;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.mdx.queries.completion.result.UxMdxCompletion;
import rallemex.dorvefen.ux.mdx.queries.completion.result.UxMdxSuggestion;

import java.util.ArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Code completion of the MDX editors of the builder (e.g. the schema script): the suggestions at an offset of an MDX text, using the loaded schema when there is one.
 */
@SuppressWarnings("unused")
public class UxCodeCompletionQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxCodeCompletionQueryMeta CodeCompletion = new UxCodeCompletionQueryMeta();

    protected UxCodeCompletionQueryMeta() {
        super(UxConsoleConstants.QueryName.CodeCompletion);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String mdx = params.getExistingStringParameter("mdx");
        int offset = params.getExistingIntegerParameter("offset");
        // When the client sends no maxCount, at most 100 suggestions are returned. The action
        // built below never sends one.
        int maxCount = params.getIntegerParameter("maxCount", 100);
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> {
            OlapEngineRequestContext engineContext = context.getOlapEngineRequestContext();
            // An id given only by schema file has no schema name. The name is then read from the
            // stored definition.
            String schemaName = id.schemaName != null ? id.schemaName : service.readSchema(id, (lock, schema) -> schema.getName());
            // The engine schema is used for the completion context. It is fetched through the
            // authorization check, so the current permissions apply to it.
            OlapSchema schema = engineContext.getOlapEngineComponent().getAuthorizedSchema(engineContext, DorveFenSchemaAccessLockMode.READ, schemaName);
            // offset is passed unchecked, so its range within mdx is left to OlapCodeCompletion.
            List<OlapCodeCompletionSuggestion> options = OlapCodeCompletion.getSuggestions(engineContext.getCurrentPermissions(), engineContext.getNameContext(),
                maxCount, new OlapCodeCompletionSchemaContextInfo(engineContext, schema), mdx, offset);
            List<UxMdxSuggestion> suggestions = new ArrayList<>();
            // The order of the engine's suggestions is kept; only the completion text and its
            // caption are sent.
            for (OlapCodeCompletionSuggestion option : options) {
                suggestions.add(new UxMdxSuggestion(option.getCompletion(), option.getCaption()));
            }
            return UxReply.actionSuccess(new UxMdxCompletion(suggestions));
        });
    }
    /**
     * The action sends only mdx and offset (both integer and MDX fields marked the same way). Its
     * RESULT continuation tells the client to use the reply as the action's result.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CodeCompletion, schemaId)
            .withParams(new UxField(babylon, "mdx", new UxFieldMeta(UxFieldTypes.MDX, true, false, true), new UxFieldValue()), new UxField(babylon, "offset", new UxFieldMeta(UxFieldTypes.INTEGER, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
