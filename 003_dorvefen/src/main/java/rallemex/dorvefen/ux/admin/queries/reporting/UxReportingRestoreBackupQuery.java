/*
 * Restores reporting from a backup: the nullable path captured at parse time is turned into an
 * OlapPath by the inherited setupOlapPath and handed to UxReportingHelper.restoreTo, whose reply
 * is returned unchanged.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

public class UxReportingRestoreBackupQuery extends UxAdminQuery {
    /**
     * Null when the request carried no path parameter; it is passed to setupOlapPath as is.
     */
    @Nullable
    private final String path;

    protected UxReportingRestoreBackupQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String path) {
        super(meta, requestId);
        this.path = path;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        OlapPath absPath = setupOlapPath(path);
        return UxReportingHelper.restoreTo(queryContext, absPath);
    }
}
