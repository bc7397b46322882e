/*
 * Builds the console home reply: a list of entries, each pairing a translated title with an action
 * that opens one internal app by URL. executeQuery collects entries in a fixed order: admin,
 * builder, MDX, dashboards, reporting, help. Dashboards and reporting are added only when their
 * static flags are true, and any app whose action builder yields null is left out. The list is
 * wrapped in a home payload tagged as the console app and returned as success. attachUseCase tags
 * the reply with the ConsoleHome use case.
 */
package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.init.UxAdminHomeQueryMeta;
import rallemex.dorvefen.ux.builder.queries.init.UxBuilderHomeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxHomeEntry;
import rallemex.dorvefen.ux.common.reply.UxHomeReplyPayload;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.console.UxConsoleQuery;
import rallemex.dorvefen.ux.console.usecase.UxConsoleUseCaseName;
import rallemex.dorvefen.ux.dashboards.UxDashboardsHomeQueryMeta;
import rallemex.dorvefen.ux.help.UxHelpHomeQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.init.UxMdxConsoleHomeQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.reporting.UxReportingHomeQueryMeta;

import java.util.ArrayList;
import java.util.List;

public class UxConsoleHomeQuery extends UxConsoleQuery {

    protected UxConsoleHomeQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        // Filled in place by each setup call; the order of the calls below is the order entries
        // have in the payload.
        List<UxHomeEntry> entries = new ArrayList<>();
        setupAdmin(queryContext, entries);
        setupBuilder(queryContext, entries);
        setupMdx(queryContext, entries);
        // Checked on every execution. For example, with this flag false and the reporting flag
        // true, the entries are admin, builder, MDX, reporting and help.
        if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
            setupDashboards(queryContext, entries);
        }
        if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE) {
            setupReporting(queryContext, entries);
        }
        // Help is added last whatever the two flags are.
        setupHelp(queryContext, entries);
        // Still a success when every setup skipped its entry, in which case the payload carries an
        // empty list.
        return UxReply.success(new UxHomeReplyPayload(UxAppType.console, entries));
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        // Fetches the use case by the ConsoleHome name from the query context and attaches it to
        // the reply passed in.
        reply.withUseCase(queryContext.getUseCase(UxConsoleUseCaseName.ConsoleHome));
    }

    /**
     * Every setup method runs the same steps. It builds an action for one home query with that
     * app's URL and an internal-open continuation. If no action results it stops; otherwise it
     * adds an entry titled by translating a fixed key.
     */
    private void setupAdmin(UxQueryContext context, List<UxHomeEntry> entries) {
        UxAction action = new UxActionBuilder(context, UxAdminHomeQueryMeta.AdminHome)
                .withUrl(UxUrlConstants.APP_URL_ADMIN)
                .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
                .build();
        // A null action means no entry at all; the title is never translated in that case.
        if (action == null) {
            return;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        // The fixed key is looked up through the context's translation service, which supplies the
        // title text.
        String title = babylon.translate("homeAdmin");
        entries.add(new UxHomeEntry(title, action));
    }

    private void setupBuilder(UxQueryContext context, List<UxHomeEntry> entries) {
        UxAction action = new UxActionBuilder(context, UxBuilderHomeQueryMeta.BuilderHome)
                .withUrl(UxUrlConstants.APP_URL_BUILDER)
                .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
                .build();
        if (action == null) {
            return;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        String title = babylon.translate("homeBuilder");
        entries.add(new UxHomeEntry(title, action));
    }

    private void setupMdx(UxQueryContext context, List<UxHomeEntry> entries) {
        UxAction action = new UxActionBuilder(context, UxMdxConsoleHomeQueryMeta.MdxConsoleHome)
                .withUrl(UxUrlConstants.APP_URL_MDX)
                .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
                .build();
        if (action == null) {
            return;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        String title = babylon.translate("homeMdx");
        entries.add(new UxHomeEntry(title, action));
    }

    /**
     * Declared before setupDashboards but called after it, so entry order follows executeQuery,
     * not declaration order.
     */
    private void setupReporting(UxQueryContext context, List<UxHomeEntry> entries) {
        UxAction action = new UxActionBuilder(context, UxReportingHomeQueryMeta.ReportingHome)
                .withUrl(UxUrlConstants.APP_URL_REPORTING)
                .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
                .build();
        if (action == null) {
            return;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        String title = babylon.translate("homeReporting");
        entries.add(new UxHomeEntry(title, action));
    }

    private void setupDashboards(UxQueryContext context, List<UxHomeEntry> entries) {
        UxAction action = new UxActionBuilder(context, UxDashboardsHomeQueryMeta.DashboardsHome)
                .withUrl(UxUrlConstants.APP_URL_DASHBOARDS)
                .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
                .build();
        if (action == null) {
            return;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        String title = babylon.translate("homeDashboards");
        entries.add(new UxHomeEntry(title, action));
    }

    private void setupHelp(UxQueryContext context, List<UxHomeEntry> entries) {
        // Same steps as the other setups, using the help home query and the help URL.
        UxAction action = new UxActionBuilder(context, UxHelpHomeQueryMeta.HelpHome)
                .withUrl(UxUrlConstants.APP_URL_HELP)
                .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
                .build();
        if (action == null) {
            return;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        String title = babylon.translate("homeHelp");
        entries.add(new UxHomeEntry(title, action));
    }
}
