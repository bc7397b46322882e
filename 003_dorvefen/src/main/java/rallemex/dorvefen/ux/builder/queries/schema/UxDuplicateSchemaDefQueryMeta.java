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
 * Copies a schema definition under a new schema name.
 */
@SuppressWarnings("unused")
public class UxDuplicateSchemaDefQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance; createAction builds actions that point to it.
     */
    public static final UxDuplicateSchemaDefQueryMeta DuplicateSchemaDef = new UxDuplicateSchemaDefQueryMeta();

    protected UxDuplicateSchemaDefQueryMeta() {
        super(UxConsoleConstants.QueryName.DuplicateSchemaDef);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The new name is read as a required parameter at parse time, so the operation lambda
        // captures a fixed value.
        String newSchemaName = params.getExistingStringParameter("newSchemaName");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> {
            // The source id and the new name go to the service together; its exceptions propagate
            // and skip the reply.
            service.duplicateSchemaDef(id, newSchemaName);
            // The reply reports the new name so the client can go on with the copy.
            return UxReply.actionSuccess(new UxActionPerformed(true, newSchemaName));
        });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The one field is the new name, offered empty; the result is expected as a RESULT
        // continuation.
        return new UxActionBuilder(context, DuplicateSchemaDef, schemaId)
            .withParams(new UxField(babylon, "newSchemaName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
