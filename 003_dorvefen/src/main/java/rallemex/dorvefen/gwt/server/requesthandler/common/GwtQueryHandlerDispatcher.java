/*
 * Routes each incoming GWT query to the handler registered for its exact runtime class. A static
 * initializer fills one shared map with a single handler instance per query type, and that
 * instance then serves every request of that type. The generic signatures of register and
 * dispatchQuery tie a query type to its reply type, which is why the cast on lookup holds. A query
 * whose class has no entry ends in a programming exception rather than a null reply.
 */
package rallemex.dorvefen.gwt.server.requesthandler.common;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtOlapEngineTestQuery;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.server.requesthandler.debugger.GwtDebugMdxQueryExecTreeNodeDetailsQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.plugins.GwtLoadAllPluginsQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.roles.common.GwtRoleSetUpApplicationPermissionsQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtFullReloadSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadBigBrotherSchemaQuery;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadBigBrotherSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadOfflineSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadSchemaMdxResultCachePostProcessingQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadSchemaMembersPostProcessingQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadSchemaNonEmptyCacheProcessingQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtRefreshSchemaStatisticsQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtReloadSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtRestoreSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtUndeployOfflineSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtUnloadSchemaQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.users.common.GwtUserSetUpAuthenticationServiceQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.qeditor.GwtEvalAlertQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.qeditor.GwtMdxQueryQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.schemabrowser.GwtSchemaBrowserLazyTreeQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.debugger.command.GwtDebugMdxQueryExecTreeNodeDetailsQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.plugins.GwtLoadAllPluginsQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.roles.common.GwtRoleSetUpApplicationPermissionsQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtFullReloadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadOfflineSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaMdxResultCachePostProcessingQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaMembersPostProcessingQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaNonEmptyCacheProcessingQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtRefreshSchemaStatisticsQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtReloadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtRestoreSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtUndeployOfflineSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtUnloadSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.users.common.GwtUserSetUpAuthenticationServiceQuery;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.command.GwtEvalAlertQuery;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.command.GwtRunMdxQuery;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.command.GwtSchemaBrowserLazyTreeQuery;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class GwtQueryHandlerDispatcher {
    public static final Logger LOGGER = OlapLoggers.GWT_REQUEST;

// cache

    private static final Map<Class<? extends GwtQuery>, GwtQueryHandler<? extends GwtQuery, ?>> handlers = new HashMap<>();

    static {
        register(GwtLoadSchemaQuery.class, new GwtLoadSchemaQueryHandler());
        register(GwtLoadOfflineSchemaQuery.class, new GwtLoadOfflineSchemaQueryHandler());
        register(GwtLoadBigBrotherSchemaQuery.class, new GwtLoadBigBrotherSchemaQueryHandler());
        register(GwtReloadSchemaQuery.class, new GwtReloadSchemaQueryHandler());
        register(GwtFullReloadSchemaQuery.class, new GwtFullReloadSchemaQueryHandler());
        register(GwtRestoreSchemaQuery.class, new GwtRestoreSchemaQueryHandler());
        register(GwtUnloadSchemaQuery.class, new GwtUnloadSchemaQueryHandler());
        register(GwtUndeployOfflineSchemaQuery.class, new GwtUndeployOfflineSchemaQueryHandler());
        register(GwtLoadSchemaMembersPostProcessingQuery.class, new GwtLoadSchemaMembersPostProcessingQueryHandler());
        register(GwtLoadSchemaNonEmptyCacheProcessingQuery.class, new GwtLoadSchemaNonEmptyCacheProcessingQueryHandler());
        register(GwtLoadSchemaMdxResultCachePostProcessingQuery.class, new GwtLoadSchemaMdxResultCachePostProcessingQueryHandler());
        register(GwtLoadAllPluginsQuery.class, new GwtLoadAllPluginsQueryHandler());
        register(GwtEvalAlertQuery.class, new GwtEvalAlertQueryHandler());
        // The diamond lets the compiler infer the handler's type arguments from register's
        // signature for GwtRunMdxQuery.
        register(GwtRunMdxQuery.class, new GwtMdxQueryQueryHandler<>());
        register(GwtSchemaBrowserLazyTreeQuery.class, new GwtSchemaBrowserLazyTreeQueryHandler());
        register(GwtDebugMdxQueryExecTreeNodeDetailsQuery.class, new GwtDebugMdxQueryExecTreeNodeDetailsQueryHandler());
        register(GwtRefreshSchemaStatisticsQuery.class, new GwtRefreshSchemaStatisticsQueryHandler());
        register(GwtRoleSetUpApplicationPermissionsQuery.class, new GwtRoleSetUpApplicationPermissionsQueryHandler());
        register(GwtUserSetUpAuthenticationServiceQuery.class, new GwtUserSetUpAuthenticationServiceQueryHandler());
        // Registering the test query makes the static test hook in GwtOlapEngineTestQueryHandler
        // reachable through normal dispatch.
        register(GwtOlapEngineTestQuery.class, new GwtOlapEngineTestQueryHandler());
    }

// register

    public static <REQUEST extends GwtQuery<REPLY>, REPLY extends GwtInfo> void register(Class<REQUEST> clazz, GwtQueryHandler<REQUEST, REPLY> handler) {
        // A second registration for the same class replaces the earlier handler, since HashMap.put
        // overwrites the value for an existing key.
        handlers.put(clazz, handler);
    }

// handler

    public static <REQUEST extends GwtQuery<REPLY>, REPLY extends GwtInfo> REPLY dispatchQuery(DorveFenGwtServerRequestContext requestContext, REQUEST request) {
        // Lookup uses getClass(), so a subclass of a registered query type finds no handler unless
        // it is registered itself. The unchecked cast is sound only because register forces the
        // handler's REQUEST and REPLY to match the key class.
        GwtQueryHandler<REQUEST, REPLY> handler = (GwtQueryHandler<REQUEST, REPLY>) handlers.get(request.getClass());
        if (handler != null) {
            // The handler's own handle method carries out authorization and the work; its reply is
            // returned to the caller as is.
            return handler.handle(requestContext, request);
        }
        // Reached only when no handler is registered for the request's class; the message names
        // that class to point at the missing register call.
        throw new CdProgrammingException("internal error: missing GWT request handler for request ["
            + request.getClass().getName() + "]");
    }
}
