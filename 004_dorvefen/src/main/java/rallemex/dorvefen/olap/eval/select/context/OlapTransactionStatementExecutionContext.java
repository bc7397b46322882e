package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * Context of a write-back transaction statement (BEGIN / COMMIT / ROLLBACK TRANSACTION).
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapTransactionStatementExecutionContext extends OlapMdxStatementExecutionContext {

    public OlapTransactionStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties, @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        // Transaction statements carry no annotations.
        super(requestContext, requestProperties, null, instrExecListener, schema);
    }

    @Override
    public String getUsage() {
        return "transaction [schema:" + getSchemaName() + "]";
    }

    public OlapFileCleaner getFileCleaner() {
        // The cleaner belongs to the request, not to the statement.
        return getRequestContext().getFileCleaner();
    }

    /**
     * Writable only when both hold, so a read-only schema refuses every cube, even an authorized
     * one.
     */
    public boolean isCubeReadWrite(OlapCube cube) {
        final IOlapSchemaPermission permissions = getSchemaPermissions();
        return !permissions.isReadOnly() && permissions.isCubeAuthorized(cube);
    }
}
