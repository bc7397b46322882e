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

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deploys then (re)loads a schema definition when it validates; the reply lists the errors otherwise, or the load status.
 */
@SuppressWarnings("unused")
public class UxDeployAndLoadSchemaDefQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance; createAction builds actions that point to it.
     */
    public static final UxDeployAndLoadSchemaDefQueryMeta DeployAndLoadSchemaDef = new UxDeployAndLoadSchemaDefQueryMeta();

    protected UxDeployAndLoadSchemaDefQueryMeta() {
        super(UxConsoleConstants.QueryName.DeployAndLoadSchemaDef);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both parameters are optional and become 0 when absent; they pass through the query into
        // the load parameters.
        int waitS = params.getIntegerParameter("waitS", 0);
        int cancelS = params.getIntegerParameter("cancelS", 0);
        return new UxDeployAndLoadSchemaDefQuery(this, params.getRequestId(), schemaId, waitS, cancelS);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The client confirms with OK/Cancel, then expects a RESULT continuation carrying either
        // the validation errors or the life-cycle status.
        return new UxActionBuilder(context, DeployAndLoadSchemaDef, schemaId)
            .withOkCancel()
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
