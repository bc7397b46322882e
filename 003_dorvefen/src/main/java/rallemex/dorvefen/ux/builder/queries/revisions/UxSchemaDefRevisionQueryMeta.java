package rallemex.dorvefen.ux.builder.queries.revisions;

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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefFileReplyPayload;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The XML content of one revision of a schema definition.
 */
@SuppressWarnings("unused")
public class UxSchemaDefRevisionQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxSchemaDefRevisionQueryMeta SchemaDefRevision = new UxSchemaDefRevisionQueryMeta();

    protected UxSchemaDefRevisionQueryMeta() {
        super(UxConsoleConstants.QueryName.SchemaDefRevision);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // revision is required; it is the revision file name taken from the revisions table.
        String revision = params.getExistingStringParameter("revision");
        // Read-only: returns the revision content in the same payload type used for schema
        // definition files and changes nothing on the server.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId,
            (context, service, id) -> UxReply.success(new UxSchemaDefFileReplyPayload(service.getRevisionContent(id, revision), -1, null)));
    }
    /**
     * No continuation is set, unlike the bookmark and restore actions, since viewing changes no
     * state.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, String revision) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, SchemaDefRevision, schemaId)
            .withParams(new UxField(babylon, "revision", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(revision)))
            .build();
    }
}
