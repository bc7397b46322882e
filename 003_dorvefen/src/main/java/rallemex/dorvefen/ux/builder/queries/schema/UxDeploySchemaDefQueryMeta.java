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
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.ux.common.utils.UxUtils;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deploys a schema definition: the definition (in the schemas directory of the tenant) is accepted for loading once it validates; the reply lists the errors otherwise.
 */
@SuppressWarnings("unused")
public class UxDeploySchemaDefQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance; createAction builds actions that point to it.
     */
    public static final UxDeploySchemaDefQueryMeta DeploySchemaDef = new UxDeploySchemaDefQueryMeta();

    protected UxDeploySchemaDefQueryMeta() {
        super(UxConsoleConstants.QueryName.DeploySchemaDef);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The whole reply is built inside the read callback on the clone at revision -1, so the
        // errors or the name returned come from the same read.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchemaClone(id, -1, (lock, schema) -> {
            OlapBuilderErrorManager errorManager = UxValidateSchemaDefQueryMeta.validate(context, lock, schema);
            // Any error ends the query here with the listed errors, and no success is reported.
            if (errorManager.hasErrors()) {
                return UxReply.validationErrors(UxUtils.setupValidationResult(context, context.getOlapBabylonService(), errorManager.getErrors()));
            }
            // The success reply carries the schema name as read from the locked clone.
            return UxReply.actionSuccess(new UxActionPerformed(true, schema.getName()));
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Unlike delete and deploy-and-load, no OK/Cancel is asked for; the client goes straight
        // to the RESULT continuation.
        return new UxActionBuilder(context, DeploySchemaDef, schemaId)
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
