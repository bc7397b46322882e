/*
 * Base for XMLA Execute handlers of management commands: it puts an authorization gate and a debug
 * log line in front of execution supplied by subclasses, and provides static helpers that turn a
 * schema life-cycle status into an XMLA response. Authorization first requires monitoring schemas
 * to be enabled in the role permissions and then requires the management API to be available in
 * the query context. Both execution entry points are final and only log before calling their
 * abstract hook, so subclasses implement the do* methods. The response helpers pick a row set or a
 * multidimensional data set from the request's actual format and encode the status as a single
 * result string.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLoadStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaExecuteSchemaLifeCycleRowSetResponse;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaExecuteSchemaLifeSchemaMDDataSetResponse;

import org.jetbrains.annotations.Nullable;

public abstract class XmlaManagementApiQueryHandler<T extends XmlaExecuteQuery> extends XmlaOlapEngineQueryHandler<T> {


    @Override
    protected void assertRequestAuthorized(XmlaQueryContext context,
                                           OlapRoleApplicationPermissions permissions,
                                           T request)
            throws OlapRoleAuthorizationException {
        // Runs before the availability check; if it throws, management API availability is not
        // looked at.
        permissions.assertMonitoringSchemasEnabled();
        if (!context.isManagementApiAvailable()) {
            // A disabled management API is reported as an application feature authorization
            // failure rather than a plain runtime error.
            throw new OlapRoleAuthorizationApplicationFeatureException("app.server", "app.server.managementApi");
        }
    }

    @Override
    protected final XmlaResponse executeOlapEngineRequest(XmlaQueryContext context,
                                                         T request,
                                                         OlapEngineRequestContext requestContext) {
        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("XMLA : executing " + request.getUserFriendlyTypeName() + " " + request.getSchema());
        }
        return doExecuteOlapEngineRequest(context, request, requestContext);
    }

    /**
     * Hook for the actual command; it is reached only through executeOlapEngineRequest, after the
     * debug log line.
     */
    protected abstract XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context,
                                                               T request,
                                                               OlapEngineRequestContext requestContext);

    @Override
    protected final XmlaResponse executeOlapEngineRequestForPrepare(XmlaQueryContext context,
                                                                    T request,
                                                                    OlapEngineRequestContext requestContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("XMLA : executing " + request.getUserFriendlyTypeName() + " " + request.getSchema());
        }
        return doExecuteOlapEngineRequestForPrepare(context, request, requestContext);
    }

    /**
     * Prepare-time counterpart of doExecuteOlapEngineRequest, reached through
     * executeOlapEngineRequestForPrepare.
     */
    protected abstract XmlaResponse doExecuteOlapEngineRequestForPrepare(XmlaQueryContext context,
                                                                         T request,
                                                                         OlapEngineRequestContext requestContext);

    /**
     * Builds the response for a schema life-cycle command. The snapshot and backup status come
     * from the loaded schema info when it is present and stay null otherwise. The request's actual
     * format decides the response type, and a format other than Tabular or Multidimensional
     * throws.
     */
    public static XmlaMdxResponse createSchemaLifeCycleXmlaResponse(XmlaQueryContext context,
                                                                    XmlaExecuteQuery request,
                                                                    @Nullable OlapSchemaLifeCycleStatus status,
                                                                    @Nullable OlapSchemaInformation loadedSchemaInfo) {
        String backupStatus = null;
        String writtenOfflineSnapshot = null;
        if (loadedSchemaInfo != null) {
            writtenOfflineSnapshot = loadedSchemaInfo.getWrittenOfflineSnapshot();
            backupStatus = loadedSchemaInfo.getBackupStatus();
        }
        XmlaFormat format = request.getActualFormat();
        if (format == XmlaFormat.Tabular) {
            IXmlaRowSet xmlaResult = createRowSetForSchemaManagement(status, writtenOfflineSnapshot, backupStatus);
            return new XmlaExecuteSchemaLifeCycleRowSetResponse(request.getSessionId(), request, xmlaResult, status);
        }
        if (format == XmlaFormat.Multidimensional) {
            IXmlaMDDataSet xmlaResult = createMdDataSetForSchemaManagement(status, writtenOfflineSnapshot, backupStatus);
            return new XmlaExecuteSchemaLifeSchemaMDDataSetResponse(request.getSessionId(), request, xmlaResult, status);
        }
        throw new RuntimeException("internal error : unexpected XMLA response format [" + format + "]");
    }

    protected static IXmlaRowSet createRowSetForSchemaManagement(@Nullable OlapSchemaLifeCycleStatus status,
                                                                 @Nullable String writtenOfflineSnapshot,
                                                                 @Nullable String backupStatus) {
        // A null status gives a row set built without a result string.
        if (status == null) {
            return new XmlaSchemaManagementRowSet();
        }
        String result = setupResult(status, writtenOfflineSnapshot, backupStatus);
        return new XmlaSchemaManagementRowSet(result);
    }

    protected static IXmlaMDDataSet createMdDataSetForSchemaManagement(@Nullable OlapSchemaLifeCycleStatus status,
                                                                       @Nullable String writtenOfflineSnapshot,
                                                                       @Nullable String backupStatus) {
        // Same null handling as the row-set variant, so both formats agree on the result string.
        if (status == null) {
            return new XmlaSchemaManagementMDDataSet();
        }
        String result = setupResult(status, writtenOfflineSnapshot, backupStatus);
        return new XmlaSchemaManagementMDDataSet(result);
    }

    /**
     * Encodes the load status name, optionally followed by a colon and a detail. A written offline
     * snapshot takes precedence over the backup status. With a snapshot, LOADED gives
     * LOADED:<snapshot>, and any other load status gives the bare name even when a backup status
     * is set. Without a snapshot, a backup status gives <name>:<backup>, and with neither, just
     * the name. E.g. load status LOADED and snapshot s1 give LOADED:s1.
     */
    private static String setupResult(OlapSchemaLifeCycleStatus status,
                                      @Nullable String writtenOfflineSnapshot,
                                      @Nullable String backupStatus) {
        String result;
        if (writtenOfflineSnapshot != null) {
            OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
            if (loadStatus == OlapSchemaLoadStatus.LOADED) {
                result = status.getLoadStatus().name() + ":" + writtenOfflineSnapshot;
            } else {
                result = status.getLoadStatus().name();
            }
        } else if (backupStatus != null) {
            result = status.getLoadStatus().name() + ":" + backupStatus;
        } else {
            result = status.getLoadStatus().name();
        }
        return result;
    }
}
