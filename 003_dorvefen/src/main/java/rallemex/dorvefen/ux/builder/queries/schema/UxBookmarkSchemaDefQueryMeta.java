package rallemex.dorvefen.ux.builder.queries.schema;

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
 * Keeps the current content of a schema definition as a bookmarked revision.
 */
@SuppressWarnings("unused")
public class UxBookmarkSchemaDefQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxBookmarkSchemaDefQueryMeta BookmarkSchemaDef = new UxBookmarkSchemaDefQueryMeta();

    protected UxBookmarkSchemaDefQueryMeta() {
        super(UxConsoleConstants.QueryName.BookmarkSchemaDef);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // message is required. The bookmark keeps the current content of the definition, not an
        // older revision.
        String message = params.getExistingStringParameter("message");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> {
            // The operation runs only when the query executes; parsing just captures the message.
            service.bookmark(id, message);
            return UxReply.actionSuccess(new UxActionPerformed(true));
        });
    }
    /**
     * message starts empty for the user to fill in. The action asks for the RESULT continuation
     * once performed.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, BookmarkSchemaDef, schemaId)
            .withParams(new UxField(babylon, "message", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
