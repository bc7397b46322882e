package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.lifecycle.UxSchemaLifeCycleReplyPayload;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;

import java.io.File;

/**
 * Validates the schema definition then (re)loads the schema from it, as a schema life-cycle
 * request.
 */
public class UxDeployAndLoadSchemaDefQuery extends UxSchemaBuilderQuery {

    /**
     * Both values come from the request, default to 0, and go unchanged into the load parameters.
     */
    private final int waitS;
    private final int cancelS;

    public UxDeployAndLoadSchemaDefQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, int waitS, int cancelS) {
        super(meta, requestId, schemaId);
        this.waitS = waitS;
        this.cancelS = cancelS;
    }

    @Override
    public String getSchemaName() {
        return schemaId.schemaName;
    }

    /**
     * Together with isLoadSchema, this makes the request run as a schema life-cycle load rather
     * than a plain builder query.
     */
    @Override
    public boolean isSchemaLifeCycle() {
        return true;
    }

    @Override
    public String getSchemaLifeCycleName() {
        // The life cycle is named by the schema id's error info, not by the bare schema name.
        return schemaId.asErrorInfo();
    }

    @Override
    public boolean isLoadSchema() {
        return true;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // Validation runs under the lock of the clone read at revision -1. The callback yields the
        // schema file only when there are no errors, and null otherwise.
        File factoryFile = queryContext.getPersistentSchemaService().readSchemaClone(schemaId, -1, (lock, schema) -> {
            OlapBuilderErrorManager errorManager = UxValidateSchemaDefQueryMeta.validate(queryContext, lock, schema);
            return errorManager.hasErrors() ? null : schema.getFile();
        });
        // The first callback returns only a File, so its errors are lost. The clone is read and
        // validated again to build the error reply, and the errors listed come from that second
        // read.
        if (factoryFile == null) {
            return queryContext.getPersistentSchemaService().readSchemaClone(schemaId, -1, (lock, schema) ->
                UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(),
                    UxValidateSchemaDefQueryMeta.validate(queryContext, lock, schema).getErrors())));
        }
        // The file validated above is loaded with offline mode OFF; the other flags are passed as
        // false or null.
        OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(factoryFile, false, waitS, cancelS, OlapEngineOfflineMode.OFF, null, false, false);
        // The load runs after the read callback has returned and works on the file alone.
        OlapSchemaLifeCycleStatus status = new OlapLoadSchemaHelper(queryContext.getOlapEngineRequestContext()).loadSchema(params);
        return UxReply.success(new UxSchemaLifeCycleReplyPayload(status));
    }
}
