/*
 * Describes the administrator-only reporting console query: it checks access, builds the list of
 * toolbar actions, offers a zip upload for installing reporting, and parses incoming requests into
 * a UxReportingQuery. The constructor is private, so callers reach the query only through the
 * eagerly created shared instance Reporting. createActions reads the installed reporting version
 * from the docs repository once and uses it to decide which navigation and open actions exist.
 * createFileUpload reuses isAuthorized together with the upload query's own authorization check.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsReportingVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsQueryMeta;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.file.UxFileUploadCardinality;
import rallemex.dorvefen.ux.common.file.UxFileUploadMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.queries.refresh.UxRefreshQueryMeta;
import rallemex.dorvefen.ux.console.queries.upload.UxFileType;
import rallemex.dorvefen.ux.console.queries.upload.UxUploadFileQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.dorvefen.ux.reporting.UxReportingHomeQueryMeta;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxReportingQueryMeta extends UxRuntimeQueryMeta {
    public static final UxReportingQueryMeta Reporting = new UxReportingQueryMeta();

    private UxReportingQueryMeta() {
        super(UxConsoleConstants.QueryName.Reporting);
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        // Both the inherited runtime check and the administrator flag must pass; a
        // non-administrator is refused even when the parent check allows it.
        return super.isAuthorized(context) &&
                context.isAdministrator();
    }

    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        UxAction sharedReports = null;
        UxAction userReports = null;

        OlapDocsActualRepository repository = context.getDocsRepository();
        IOlapDocsRequestContext repReqCtxt = context.createRepositoryContext();
        // A null version means no reporting is installed; the navigation and open actions below
        // branch on it.
        OlapDocsReportingVersion version = repository.getInstalledReportingVersion(repReqCtxt);
        // Both navigation actions are built only when a version exists and it names both a shared
        // and a user reports path; if either path is null, neither action is created and both stay
        // null.
        if (version != null && version.sharedReports != null && version.userReports != null) {
            sharedReports = UxDocsQueryMeta.createNavigateAction(context,
                    "NavigateToPathSharedReports",
                    UxDocsRepositoryType.WEB_DOCS,
                    OlapPath.createFromSimplePath(version.sharedReports));
            userReports = UxDocsQueryMeta.createNavigateAction(context,
                    "NavigateToPathUserReports",
                    UxDocsRepositoryType.WEB_DOCS,
                    OlapPath.createFromSimplePath(version.userReports));
        }

        UxAction refreshDiscussions = UxRefreshDiscussionIndexQueryMeta.createAction(context);
        UxAction deleteAllBackups = UxReportingDeleteAllBackupsQueryMeta.createAction(context);

        UxBabylonService babylon = context.getUxBabylonService();
        // The open action depends only on an installed version, not on the report paths, and opens
        // the reporting app URL externally.
        UxAction openDashboards = version != null ? new UxActionBuilder(context, UxReportingHomeQueryMeta.ReportingHome)
                .withPlacement(1)
                .withId("OpenReporting")
                .withCaption(babylon.translate("openReporting"))
                .withUrl(UxUrlConstants.APP_URL_REPORTING)
                .withContinuation(UxActionContinuationKind.OPEN_EXTERNAL)
                .build() : null;

        // Actions that were not created go into the array as null entries; the refresh,
        // discussion, backup, install and upload actions are requested from their query metas on
        // every call.
        return UxArrays.asList(new UxAction[]{
                UxRefreshQueryMeta.createAction(context),
                sharedReports,
                userReports,
                refreshDiscussions,
                deleteAllBackups,
                openDashboards,
                UxReportingInstallVersionQueryMeta.createAction(context),
                UxUploadFileQueryMeta.createActionForReportingInstall(context)
        });
    }

    @Override
    @Nullable
    public UxFileUploadMeta createFileUpload(UxQueryContext context) {
        // Upload is offered only when this query and the upload query both authorize the context;
        // otherwise null tells the caller no upload is available.
        if (isAuthorized(context) && UxUploadFileQueryMeta.UploadFile.isAuthorized(context)) {
            UxBabylonService babylon = context.getUxBabylonService();
            String okCancel = babylon.translate("action.caption.UploadFile." + UxFileType.REPORTING.name() + ".okCancel");
            // Accepts a single zip file typed as a reporting install, with an ok/cancel caption
            // looked up by file type name and a boolean backup field whose initial value is true.
            return new UxFileUploadMeta(
                    UxFileUploadCardinality.SINGLE,
                    UxFileType.REPORTING,
                    "zip",
                    okCancel,
                    new UxField(babylon, "backup", new UxFieldMeta(UxFieldTypes.BOOLEAN, true, false, false),
                            new UxFieldValue(true))
            );
        }
        return null;
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Only the request id and table options are read from the request; no other parameter
        // shapes the query.
        UxTableOptions tableOptions = params.getTableOptions();
        return new UxReportingQuery(this, params.getRequestId(), tableOptions);
    }
}
