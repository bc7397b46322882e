/*
 * Defines the administrator-only query that restores a reporting backup, and builds the action
 * that triggers it. createAction produces a confirmed action whose URL and form field both carry
 * the backup path. When that URL is requested, parseQuery reads the same path parameter back and
 * creates a UxReportingRestoreBackupQuery. The constructor is private, so ReportingRestoreBackup
 * is the only instance.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxReportingRestoreBackupQueryMeta extends UxRuntimeQueryMeta {
    public static final UxReportingRestoreBackupQueryMeta ReportingRestoreBackup = new UxReportingRestoreBackupQueryMeta();

    private UxReportingRestoreBackupQueryMeta() {
        super(UxConsoleConstants.QueryName.ReportingRestoreBackup);
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        return super.isAuthorized(context) &&
                context.isAdministrator();
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        // The path may be absent, in which case null is passed on to the query.
        String path = params.getStringParameter("path");
        return new UxReportingRestoreBackupQuery(this, params.getRequestId(), path);
    }

    @Nullable
    public UxUrl createQueryUrl(String path) {
        // The path is wrapped as an OlapPath before being added, under the same parameter name
        // that parseQuery reads.
        return createQueryUrl()
                .addParam("path", OlapPath.createFromSimplePath(path));
    }

    public static UxAction createAction(UxQueryContext context, String version, String path) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The version is inserted into the translated confirmation text, so the prompt names the
        // backup version before the restore request is sent.
        String okCancelMessage = babylon.translateActionCaption(
                "ReportingRestoreBackup.okCancel",
                version);
        UxUrl url = ReportingRestoreBackup.createQueryUrl(path);
        return new UxActionBuilder(context, ReportingRestoreBackup)
                .withOkCancel(okCancelMessage)
                .withUrl(url)
                .withParams(new UxField(babylon, "path", new UxFieldMeta(UxFieldTypes.STRING, false, true, true),
                        new UxFieldValue(path)))
                .build();
    }
}
