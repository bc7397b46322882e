/*
 * Describes the install-reporting-version admin query. One shared instance parses requests into
 * UxReportingInstallVersionQuery, limits it to administrators and builds the console action that
 * starts it. The action is built only when UxReportingHelper reports an available kit version.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxReportingInstallVersionQueryMeta extends UxRuntimeQueryMeta {
    /**
     * The single instance; createAction also binds the action it builds to this meta.
     */
    public static final UxReportingInstallVersionQueryMeta ReportingInstallVersion = new UxReportingInstallVersionQueryMeta();

    private UxReportingInstallVersionQueryMeta() {
        super(UxConsoleConstants.QueryName.ReportingInstallVersion);
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        // Requires both the checks inherited from UxRuntimeQueryMeta and administrator rights.
        return super.isAuthorized(context) && context.isAdministrator();
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        return new UxReportingInstallVersionQuery(this, params.getRequestId());
    }

    /**
     * Returns null whenever UxReportingHelper.availableVersion does, that is, when reporting is
     * not in docs or no kit version is known.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxReportingVersionInfo version = UxReportingHelper.availableVersion(context);

        if (version == null) {
            return null;
        }

        UxBabylonService babylon = context.getUxBabylonService();
        String caption = babylon.translateActionCaption("ReportingInstallVersion", version.kitVersion);
        String okCancelMessage = babylon.translateActionCaption("ReportingInstallVersion.okCancel", version.kitVersion, version.installedVersion);
        // The id records whether the kit is newer than the install: isNewer true gives
        // ReportingInstallVersion, otherwise ReportingInstallOldVersion. Both variants still run
        // this same query.
        UxConsoleConstants.QueryName id = version.isNewer ? UxConsoleConstants.QueryName.ReportingInstallVersion : UxConsoleConstants.QueryName.ReportingInstallOldVersion;

        return new UxActionBuilder(context, ReportingInstallVersion)
                .withPlacement(1)
                .withCaption(caption)
                .withOkCancel(okCancelMessage)
                .withId(id.name())
                .build();
    }
}
