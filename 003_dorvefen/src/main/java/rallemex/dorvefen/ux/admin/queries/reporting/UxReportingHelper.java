/*
 * Static entry points behind the admin reporting and dashboards screens. Each install, restore or
 * delete method looks up the web-docs repository from the query context, builds a docs request
 * context, hands the work to OlapDocsActualRepository and turns the outcome into a reply.
 * Dashboards operations build that context with createDocsRequestContext(null, true), while
 * reporting operations use the no-argument form, so a new method must use the form that matches
 * its application. Repository errors are logged to the UX request logger and returned as error
 * replies instead of being thrown. The two version methods compare the version installed in docs
 * with the version of the kit the runtime provides, and return null when there is nothing to
 * offer.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import com.vdurmont.semver4j.Semver;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingLocation;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsDashboardsVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsReportingVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.runtime.OlapRuntimeDashboardsVersion;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxFileUploadReply;
import rallemex.dorvefen.ux.common.reply.UxMessageReplyPayload;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods; the private constructor, together with abstract, stops it from being
 * instantiated or subclassed elsewhere.
 */
public abstract class UxReportingHelper {
    private UxReportingHelper() {
    }

    /**
     * Installs an uploaded dashboards archive read from the stream, backing up the current install
     * first when the backup request parameter is true. Only docs errors and query parse errors
     * become an error reply; an IOException propagates to the caller. The multi-catch relies on
     * both exception types exposing getError(), which is translated through the Babylon service
     * into the reply message.
     */
    public static UxFileUploadReply installDashboards(UxQueryContext context,
                                                      UxServerRequestParams params,
                                                      String filename,
                                                      InputStream in) throws IOException {
        try {
            boolean withBackup = params.getBooleanParameter("backup");
            // The cast assumes the web-docs repository is an OlapDocsActualRepository; any other
            // implementation fails with a ClassCastException, which this method does not catch.
            OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
            IOlapDocsRequestContext docsContext = context.createDocsRequestContext(null, true);
            repository.installWebDashboards(docsContext, filename, in, withBackup);

            return UxFileUploadReply.success();
        } catch (OlapDocsErrorException | UxQueryParserException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] reporting app. installation error", ex);

            return UxFileUploadReply.error(ex.getError().asMessage(context.getOlapBabylonService()));
        }
    }

    /**
     * Same flow as installDashboards, but for the reporting application. It takes an already
     * stored zip file instead of a stream, uses the reporting request context form and declares no
     * checked IOException.
     */
    public static UxFileUploadReply installReporting(UxQueryContext context,
                                                     UxServerRequestParams params,
                                                     String filename,
                                                     File uploadedZipFile) {
        try {
            boolean withBackup = params.getBooleanParameter("backup");
            OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
            IOlapDocsRequestContext docsContext = context.createDocsRequestContext();
            repository.installWebReporting(docsContext, filename, uploadedZipFile, withBackup);

            return UxFileUploadReply.success();
        } catch (OlapDocsErrorException | UxQueryParserException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] reporting app. installation error", ex);

            return UxFileUploadReply.error(ex.getError().asMessage(context.getOlapBabylonService()));
        }
    }

    /**
     * Installs dashboards from the kit file supplied by the runtime. A null or non-regular kit
     * file is not handled as an error: the method returns a success reply whose payload carries
     * the translated kit-missing message. Only repository errors produce an error reply.
     */
    public static UxReply installDashboardsFromKit(UxQueryContext context) {
        DorveFenServerApplicationContext appContext = context.getApplicationContext();
        OlapRuntime runtime = appContext.getRuntime();
        File file = runtime.getWebDashboardsKit();

        if (file == null || !file.isFile()) {
            return UxReply.success(
                    new UxMessageReplyPayload(
                            new OlapDocsError(OlapDocsErrorCode.REPORT_WEB_REPORTING_KIT_MISSING)
                                    .asMessage(context.getOlapBabylonService())));
        }

        try {
            OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
            IOlapDocsRequestContext docsContext = context.createDocsRequestContext(null, true);
            repository.installWebDashboardsFromKit(docsContext, file);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] dashboards app. installation error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    /**
     * Reporting counterpart of installDashboardsFromKit; it reads the kit from getWebReportingKit
     * and uses the reporting request context.
     */
    public static UxReply installReportingFromKit(UxQueryContext context) {
        DorveFenServerApplicationContext appContext = context.getApplicationContext();
        OlapRuntime runtime = appContext.getRuntime();
        File file = runtime.getWebReportingKit();

        if (file == null || !file.isFile()) {
            return UxReply.success(
                    new UxMessageReplyPayload(
                            new OlapDocsError(OlapDocsErrorCode.REPORT_WEB_REPORTING_KIT_MISSING)
                                    .asMessage(context.getOlapBabylonService())));
        }

        try {
            OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
            IOlapDocsRequestContext docsContext = context.createDocsRequestContext();
            repository.installWebReportingFromKit(docsContext, file);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] reporting app. installation error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    /**
     * Restores the reporting backup at the given path. The repository lookup and the request
     * context are built before the try, so a failure there does not become an error reply.
     */
    public static UxReply restoreTo(UxQueryContext context,
                                    OlapPath path) {
        OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
        IOlapDocsRequestContext docsContext = context.createDocsRequestContext();

        try {
            repository.restoreWebReporting(docsContext, path);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] reporting app. restore error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    /**
     * Restores the dashboards backup identified by timestamp; the string is passed to the
     * repository without any checks here.
     */
    public static UxReply restoreDashboardsTo(UxQueryContext context,
                                              String timestamp) {
        OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
        IOlapDocsRequestContext docsContext = context.createDocsRequestContext(null, true);

        try {
            repository.restoreWebDashboards(docsContext, timestamp);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] dashboards app. restore error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    /**
     * Removes every dashboards backup in a single repository call; a repository error is returned
     * as an error reply.
     */
    public static UxReply deleteAllDashboardsBackups(UxQueryContext context) {
        OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
        IOlapDocsRequestContext docsContext = context.createDocsRequestContext(null, true);

        try {
            repository.deleteAllWebDashboardsBackups(docsContext);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] dashboards app. delete all backups error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    public static UxReply deleteAllBackups(UxQueryContext context) {
        OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
        IOlapDocsRequestContext docsContext = context.createDocsRequestContext();

        try {
            repository.deleteAllWebReportingBackups(docsContext);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] reporting app. delete all backups error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    /**
     * Deletes the reporting install at path. UxReportingQuery offers this action on both active
     * and inactive rows.
     */
    public static UxReply delete(UxQueryContext context,
                                 OlapPath path) {
        OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
        IOlapDocsRequestContext docsContext = context.createDocsRequestContext();

        try {
            repository.deleteWebReporting(docsContext, path);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] reporting app. delete error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    /**
     * The active flag and the nullable timestamp are passed unchanged to the repository, which
     * decides what they select.
     */
    public static UxReply deleteDashboards(UxQueryContext context,
                                           boolean active,
                                           @Nullable String timestamp) {
        OlapDocsActualRepository repository = (OlapDocsActualRepository) context.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
        IOlapDocsRequestContext docsContext = context.createDocsRequestContext(null, true);

        try {
            repository.deleteWebDashboards(docsContext, active, timestamp);

            return UxReply.actionSuccess();
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] dashboards app. delete error", ex);

            return UxReply.error(context, ex.getError());
        }
    }

    /**
     * True only when a reporting configuration exists and its location is DOCS; a null
     * configuration or a null location yields false.
     */
    public static boolean isReportingInDocs(UxQueryContext context) {
        DorveFenServerApplicationContext appContext = context.getApplicationContext();
        DorveFenServerConfiguration configuration = appContext.getConfiguration();
        OlapReportingComponentConfiguration reportingConfiguration = configuration.getReportingConfiguration();
        OlapReportingLocation reportingLocation = reportingConfiguration != null ? reportingConfiguration.getLocation() : null;

        return (reportingLocation == OlapReportingLocation.DOCS);
    }

    /**
     * Compares the reporting kit the runtime offers with the installed version. Returns null when
     * reporting is not kept in docs or when the runtime reports no kit version. Both versions are
     * logged before that check, so they appear in the log in either case. With no installed
     * version, the installed side reads n/a and isNewer is true.
     */
    @Nullable
    public static UxReportingVersionInfo availableVersion(UxQueryContext context) {
        if (!isReportingInDocs(context)) {
            return null;
        }

        OlapDocsActualRepository repository = context.getDocsRepository();
        IOlapDocsRequestContext repReqCtxt = context.createRepositoryContext();
        OlapDocsReportingVersion installedVersion = repository.getInstalledReportingVersion(repReqCtxt);

        OlapLoggers.DOC_REPOSITORY.info("[reporting] installed version [" + (installedVersion != null ? installedVersion.version : "<null>") + "]");

        DorveFenServerApplicationContext appContext = context.getApplicationContext();
        OlapRuntime runtime = appContext.getRuntime();
        String kitVersion = runtime.getWebReportingVersion();

        OlapLoggers.DOC_REPOSITORY.info("[reporting] kit version [" + (kitVersion != null ? kitVersion : "<null>") + "]");

        if (kitVersion == null) {
            return null;
        }

        if (installedVersion == null) {
            return new UxReportingVersionInfo(kitVersion, "n/a", true);
        }

        // Both strings are parsed with CdVersion. isNewer stays false when either parses as not
        // available, so an unreadable version is never reported as newer.
        CdVersion installedVersion_ = CdVersion.create(installedVersion.version);
        CdVersion kitVersion_ = CdVersion.create(kitVersion);

        boolean isNewer = false;

        if (!installedVersion_.isNA() && !kitVersion_.isNA()) {
            // isNewer is set when the kit version is greater than the installed one, as in the
            // dashboards check below; change the two together with care.
            if (kitVersion_.isGreater(installedVersion_)) {
                isNewer = true;
            }
        }

        return new UxReportingVersionInfo(kitVersion, installedVersion.version, isNewer);
    }

    /**
     * Dashboards counterpart of availableVersion. It uses the repository context created with
     * createRepositoryContext(true) and Semver instead of CdVersion. The reply shows both versions
     * with their timestamps, but the comparison uses only the version part.
     */
    @Nullable
    public static UxReportingVersionInfo availableDashboardsVersion(UxQueryContext context) {
        if (!isReportingInDocs(context)) {
            return null;
        }

        OlapDocsActualRepository repository = context.getDocsRepository();
        IOlapDocsRequestContext repReqCtxt = context.createRepositoryContext(true);
        OlapDocsDashboardsVersion installedVersion = repository.getInstalledDashboardsVersion(repReqCtxt);

        OlapLoggers.DOC_REPOSITORY.info("[dashboards] installed version [" + (installedVersion != null ? installedVersion.version : "<null>") + "]");

        DorveFenServerApplicationContext appContext = context.getApplicationContext();
        OlapRuntime runtime = appContext.getRuntime();
        OlapRuntimeDashboardsVersion kitVersion = runtime.getWebDashboardsVersion();

        OlapLoggers.DOC_REPOSITORY.info("[dashboards] kit version [" + (kitVersion != null ? kitVersion : "<null>") + "]");

        if (kitVersion == null) {
            return null;
        }

        if (installedVersion == null) {
            return new UxReportingVersionInfo(kitVersion.getVersionWithTimestamp(), "n/a", true);
        }

        Semver installedVersion_ = installedVersion.version;
        // LOOSE parsing accepts kit versions that are not strict semantic versions. For example,
        // kit 1.4.0 against installed 1.3.2 gives isNewer true, while equal versions give false
        // whatever their timestamps.
        Semver kitVersion_ = new Semver(kitVersion.version, Semver.SemverType.LOOSE);

        boolean isNewer = kitVersion_.isGreaterThan(installedVersion_);

        return new UxReportingVersionInfo(kitVersion.getVersionWithTimestamp(),
                installedVersion.getVersionWithTimestamp(),
                isNewer);
    }
}
