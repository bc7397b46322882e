/*
 * Admin query that installs the reporting application from the kit the runtime provides;
 * executeQuery hands the whole job, including the missing-kit and error replies, to
 * UxReportingHelper.installReportingFromKit.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

public class UxReportingInstallVersionQuery extends UxAdminQuery {
    protected UxReportingInstallVersionQuery(UxQueryMeta meta,
                                             OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        return UxReportingHelper.installReportingFromKit(queryContext);
    }
}
