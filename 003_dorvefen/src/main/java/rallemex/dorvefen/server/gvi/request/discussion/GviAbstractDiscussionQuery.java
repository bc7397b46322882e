/*
 * Base for the discussion requests served over GVI, with execute as the single entry point. It
 * checks the Web Reporting license, then runs the subclass's assertAccessRights hook with the
 * caller's application permissions, then calls doExecute. Failures of the expected kinds come back
 * as GVI error responses built by asError rather than as thrown exceptions. removeReportExtension
 * gives subclasses a shared way to normalise report paths.
 */
package rallemex.dorvefen.server.gvi.request.discussion;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import org.jetbrains.annotations.Nullable;

public abstract class GviAbstractDiscussionQuery extends GviQuery {

    protected GviAbstractDiscussionQuery(DataSourceParameters dsParameters, String uuid) {
        super(dsParameters, uuid);
    }

    /**
     * Returns null because discussion requests are not tied to a schema, and none of the
     * subclasses below override this.
     */
    @Nullable
    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    /**
     * Final, so every subclass passes through the license check and the exception mapping, and
     * subclasses put their work in doExecute instead. Exceptions other than the four caught here
     * propagate to the caller.
     */
    @Override
    public final GviResponse execute(GviQueryContext queryContext) {
        try {
            // An unlicensed server answers with NOT_AUTH_USER, naming the user and "Web
            // Reporting", before any permission lookup happens.
            if (!queryContext.isReportServerLicensed()) {
                return asError(dsParameters, new GviError(GviErrorCode.NOT_AUTH_USER, queryContext.getUserName(), "Web Reporting"));
            }

            OlapRoleApplicationPermissions perms = queryContext.getOlapEngineRequestContext().getApplicationPermissions();
            assertAccessRights(perms);
            return doExecute(queryContext);

        } catch (TypeMismatchException ex) {
            OlapLoggers.GVI_REQUEST.error("GVI discussion error", ex);
            return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));

        } catch (OlapDocsErrorException ex) {
            OlapLoggers.GVI_REQUEST.error("GVI discussion error", ex);

            CdError error = ex.getError();
            return asError(dsParameters, new GviError(error.getCode(), error.getParams()));

        } catch (OlapRoleAuthorizationException ex) {
            String error = ex.getError().asMessage(queryContext.getDorveFenServerRequestContext().getBabylonService());
            return asError(dsParameters, new GviError(GviErrorCode.NOT_AUTH, error));

        } catch (OlapRoleAuthorizationRuntimeException ex) {
            String error = ex.getError().asMessage(queryContext.getDorveFenServerRequestContext().getBabylonService());
            return asError(dsParameters, new GviError(GviErrorCode.NOT_AUTH, error));
        }
    }

    /**
     * Hook for subclasses to reject callers lacking application permissions by throwing. The
     * default lets every licensed caller through.
     */
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // nothing by default
    }

    protected abstract GviResponse doExecute(GviQueryContext queryContext) throws OlapRoleAuthorizationException, OlapDocsErrorException, TypeMismatchException;

    /**
     * Strips one trailing ".icc-report", matched case-sensitively, so "sales/q1.icc-report"
     * becomes "sales/q1". Other paths and null come back unchanged.
     */
    protected static String removeReportExtension(@Nullable String reportPath) {
        if (reportPath != null) {
            String suffix = ".icc-report";
            if (reportPath.endsWith(suffix)) {
                reportPath = reportPath.substring(0, reportPath.length() - suffix.length());
            }
        }
        return reportPath;
    }
}
