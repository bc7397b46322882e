package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasFullControlPermissions;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.strings.GwtString;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaMdxResultCachePostProcessingQuery;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfoGvi;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfoRDataSource;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.processor.cache.DorveFenMdxResultCacheInfoGvi;
import rallemex.dorvefen.server.request.processor.cache.DorveFenMdxResultCacheInfoRDataSource;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import org.apache.log4j.Logger;

/**
 * Post-processing of the MDX result cache of a (re)loaded schema: run once the schema is available,
 * the GVI and R data-source requests of the results removed to be rebuilt run again (their results
 * are cached again).
 */
public class GwtLoadSchemaMdxResultCachePostProcessingQueryHandler extends GwtAbstractQueryHandler<GwtLoadSchemaMdxResultCachePostProcessingQuery, GwtInfo> {

    @Override
    protected AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, Object request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
            }
        };
    }

    @Override
    protected GwtInfo handleImpl(DorveFenGwtServerRequestContext requestContext, GwtLoadSchemaMdxResultCachePostProcessingQuery serverRequest) {
        final OlapEngineRequestContext engineRequestContext = requestContext.getOlapEngineRequestContext();
        final Logger logger = engineRequestContext.getLoggers().builder();
        final String schemaName = serverRequest.getSchema();
        // A cancelled request or a missing schema name does nothing. The "done:nothing" reply
        // tells the caller that no post-processing ran.
        if (requestContext.isCancelling() || schemaName == null) {
            return new GwtString("done:nothing", "done:nothing");
        }
        try {
            final OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();
            // The schema is taken under a READ lock, with full-control permissions.
            final OlapSchema schema = olapEngine.getAuthorizedSchema(engineRequestContext, new OlapRoleSchemasFullControlPermissions(), DorveFenSchemaAccessLockMode.READ, schemaName);
            // No schema came back, so there is nothing to rebuild. The reply is the same as for
            // the cancelled case.
            if (schema == null) {
                return new GwtString("done:nothing", "done:nothing");
            }
            // Only GVI and R data-source entries are run again; an entry of any other kind is left
            // out.
            for (OlapMdxResultCacheInfo info : engineRequestContext.getCacheManager().takeMdxResultCacheInfosToRebuild(schemaName)) {
                if (info instanceof OlapMdxResultCacheInfoGvi gvi) {
                    new DorveFenMdxResultCacheInfoGvi(gvi).execute(requestContext.getApplicationContext());
                } else if (info instanceof OlapMdxResultCacheInfoRDataSource rDataSource) {
                    new DorveFenMdxResultCacheInfoRDataSource(rDataSource).execute(requestContext.getApplicationContext());
                }
            }
        } catch (RuntimeException ex) {
            logger.warn("Load schema [" + schemaName + "] post-processing unexpected error", ex);
        }
        return new GwtString("done", "done");
    }
}
