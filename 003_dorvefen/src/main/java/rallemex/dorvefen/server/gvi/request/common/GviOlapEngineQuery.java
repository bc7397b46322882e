/*
 * Base for queries that run on the OLAP engine: they report no schema and no schema write. execute
 * delegates to the subclass's doExecute and turns its three checked exceptions into generic error
 * responses instead of letting them escape.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;

import org.jetbrains.annotations.Nullable;

public abstract class GviOlapEngineQuery extends GviQuery {

    protected GviOlapEngineQuery(DataSourceParameters dsParameters, String clientUUID) {
        super(dsParameters, clientUUID);
    }

    @Override
    @Nullable
    public String getSchema() {
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    @Override
    public GviResponse execute(GviQueryContext queryContext) {
        try {
            // A missing schema maps to MISSING_SCHEMA carrying the schema name, a type mismatch
            // maps to INTERNAL_ERROR carrying its message, and a GviException supplies its own
            // error. Unchecked exceptions are not caught here.
            return doExecute(queryContext);
        } catch (OlapMissingSchemaException ex) {
            return asError(dsParameters, new GviError(GviErrorCode.MISSING_SCHEMA, ex.getSchemaName()));
        } catch (TypeMismatchException ex) {
            return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));
        } catch (GviException ex) {
            return asError(dsParameters, ex.getError());
        }
    }

    protected abstract GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException;
}
