/*
 * Routes each parsed XMLA query object to the handler that answers it and returns that handler's
 * response. A static table, filled once when the class is initialized, maps each concrete query
 * class to one handler instance, so every request of that type shares the same handler object.
 * handle looks the handler up by the request's exact runtime class and throws a programming
 * exception when no entry exists. Otherwise it passes the query context and request straight
 * through, letting any OlapRoleAuthorizationException from the handler reach the caller.
 */
package rallemex.xmla.server.dorvefen.server.message;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.authenticate.XmlaAuthenticateQuery;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.model.message.execute.XmlaApplyPermissionsStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaCancelCommandQuery;
import rallemex.xmla.model.message.execute.XmlaDeleteSchemaBackupStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaDmvStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaFullLoadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaBackupStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaExStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaPartitionStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadMeasureGroupStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadPartitionsStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadSchemaFromXmlStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaMdxStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaPerformGcStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaRefreshCubeStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaReloadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaRestoreSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaUnloadPartitionsStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaUnloadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.session.XmlaBeginGetSessionTokenQuery;
import rallemex.xmla.model.message.session.XmlaBeginSessionQuery;
import rallemex.xmla.model.message.session.XmlaEndSessionQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.authenticate.XmlaAuthenticateQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.discover.XmlaDiscoverQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaApplyPermissionsStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaCancelCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaDeleteSchemaBackupStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaDmvStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaFullLoadSchemaStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaListSchemaBackupStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaListSchemaExStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaListSchemaPartitionStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaListSchemaStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaLoadMeasureGroupStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaLoadPartitionsStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaLoadSchemaFromXmlStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaLoadSchemaStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaMdxStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaPerformGcStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaRefreshCubeStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaReloadSchemaStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaRestoreSchemaStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaUnloadPartitionsStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaUnloadSchemaStatementCommandQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.session.XmlaBeginGetSessionTokenQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.session.XmlaBeginSessionQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.session.XmlaEndSessionQueryHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is abstract and every member is static, so it is used only through
 * XmlaQueryHandlerDispatcher.handle and never through instances.
 */
public abstract class XmlaQueryHandlerDispatcher<T extends XmlaQuery> {
    /**
     * Keyed by concrete query class, not by interface or superclass, because lookup uses
     * getClass(). The map is written only inside the static initializer, which the JVM runs once
     * before any call to handle, so later calls from any thread only read it. Putting the same
     * class twice would keep only the later handler.
     */
    private static final Map<Class, XmlaQueryHandler> handlers = new HashMap<Class, XmlaQueryHandler>();

    static {
        // Authentication and session queries (begin, end, session token) each get their own
        // handler; these instances live as long as the class and are reused for every request of
        // their type.
        handlers.put(XmlaAuthenticateQuery.class, new XmlaAuthenticateQueryHandler());
        handlers.put(XmlaBeginSessionQuery.class, new XmlaBeginSessionQueryHandler());
        handlers.put(XmlaEndSessionQuery.class, new XmlaEndSessionQueryHandler());
        handlers.put(XmlaBeginGetSessionTokenQuery.class, new XmlaBeginGetSessionTokenQueryHandler());
        handlers.put(XmlaDiscoverQuery.class, new XmlaDiscoverQueryHandler());
        // Each execute statement kind, from DMV and MDX through schema load, reload, unload,
        // restore, backup listing and partition management, is a distinct query class and needs
        // its own entry. A new statement class that is not added here fails at dispatch time, not
        // at compile time.
        handlers.put(XmlaDmvStatementCommandQuery.class, new XmlaDmvStatementCommandQueryHandler());
        handlers.put(XmlaMdxStatementCommandQuery.class, new XmlaMdxStatementCommandQueryHandler());
        handlers.put(XmlaCancelCommandQuery.class, new XmlaCancelCommandQueryHandler());
        handlers.put(XmlaApplyPermissionsStatementCommandQuery.class, new XmlaApplyPermissionsStatementCommandQueryHandler());
        handlers.put(XmlaPerformGcStatementCommandQuery.class, new XmlaPerformGcStatementCommandQueryHandler());
        handlers.put(XmlaRefreshCubeStatementCommandQuery.class, new XmlaRefreshCubeStatementCommandQueryHandler());
        handlers.put(XmlaUnloadPartitionsStatementCommandQuery.class, new XmlaUnloadPartitionsStatementCommandQueryHandler());
        handlers.put(XmlaLoadPartitionsStatementCommandQuery.class, new XmlaLoadPartitionsStatementCommandQueryHandler());
        handlers.put(XmlaLoadMeasureGroupStatementCommandQuery.class, new XmlaLoadMeasureGroupStatementCommandQueryHandler());
        handlers.put(XmlaLoadSchemaStatementCommandQuery.class, new XmlaLoadSchemaStatementCommandQueryHandler());
        handlers.put(XmlaLoadSchemaFromXmlStatementCommandQuery.class, new XmlaLoadSchemaFromXmlStatementCommandQueryHandler());
        handlers.put(XmlaFullLoadSchemaStatementCommandQuery.class, new XmlaFullLoadSchemaStatementCommandQueryHandler());
        handlers.put(XmlaReloadSchemaStatementCommandQuery.class, new XmlaReloadSchemaStatementCommandQueryHandler());
        handlers.put(XmlaUnloadSchemaStatementCommandQuery.class, new XmlaUnloadSchemaStatementCommandQueryHandler());
        handlers.put(XmlaRestoreSchemaStatementCommandQuery.class, new XmlaRestoreSchemaStatementCommandQueryHandler());
        handlers.put(XmlaListSchemaStatementCommandQuery.class, new XmlaListSchemaStatementCommandQueryHandler());
        handlers.put(XmlaListSchemaExStatementCommandQuery.class, new XmlaListSchemaExStatementCommandQueryHandler());
        handlers.put(XmlaListSchemaBackupStatementCommandQuery.class, new XmlaListSchemaBackupStatementCommandQueryHandler());
        handlers.put(XmlaListSchemaPartitionStatementCommandQuery.class, new XmlaListSchemaPartitionStatementCommandQueryHandler());
        handlers.put(XmlaDeleteSchemaBackupStatementCommandQuery.class, new XmlaDeleteSchemaBackupStatementCommandQueryHandler());
    }

    /**
     * Precondition: request must not be null, because request.getClass() is called on it first and
     * would throw NullPointerException. The response is whatever the chosen handler returns; this
     * method adds no check beyond the lookup.
     */
    public static XmlaResponse handle(XmlaQueryContext xmlaQueryContext, XmlaQuery request) throws OlapRoleAuthorizationException {
        // Exact-class lookup: a subclass of, say, XmlaDiscoverQuery finds no entry even though its
        // parent class is registered.
        XmlaQueryHandler handler = handlers.get(request.getClass());
        // A missing entry means a query type reached dispatch but was never registered here. It is
        // reported as an internal programming error that carries the class name, not as a client
        // error.
        if (handler == null) {
            throw new CdProgrammingException("internal error: missing XMLA request handler for request [" + request.getClass().getName() + "]");
        }

        // The handler receives the request typed only as XmlaQuery and must accept the query class
        // it was registered under.
        return handler.handle(xmlaQueryContext, request);
    }
}
