/*
 * Provides the shared run path and helpers for report-repository GVI queries. execute is final and
 * keeps a fixed order: it checks the report-server license, then calls the subclass's
 * assertAccessRights, then calls the subclass's doExecute. It turns each failure it catches into
 * an error response instead of letting it escape. The protected assert helpers map read, write,
 * layer, snapshot and app-local entity rights onto the matching permission checks. The static
 * setup helpers build single-object text payloads, with name, path and optional parentPath keys,
 * that subclasses put into table cells.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportNode;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.repository.RepositoryException;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must supply assertAccessRights and doExecute. They usually implement
 * assertAccessRights by calling one of the assert helpers below, and they build their responses
 * with the helper methods.
 */
public abstract class GviAbstractReportQuery extends GviQuery {

    public GviAbstractReportQuery(final DataSourceParameters dsParameters, final String uuid) {
        super(dsParameters, uuid);
    }

    @Override
    @Nullable
    public String getSchema() {
        // Report queries here name no OLAP schema, so this returns null, and isSchemaWrite below
        // reports false to match.
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    //
    // Real Implementation
    //
    @Override
    public final GviResponse execute(final GviQueryContext queryContext) {
        // Each early exit and each caught exception returns an error response built from
        // dsParameters. Only the four exception types listed below are caught, and the other
        // runtime exceptions propagate. Because execute is final, subclasses cannot skip the
        // license or access checks, and they only reach doExecute after both pass.
        try {
            // An unlicensed report server stops the request before any permission lookup. The
            // NOT_AUTH_USER error carries the user name and the feature label as its parameters.
            if (!queryContext.isReportServerLicensed()) {
                return asError(dsParameters, new GviError(GviErrorCode.NOT_AUTH_USER, queryContext.getUserName(), "Web Reporting"));
            }

            final OlapRoleApplicationPermissions perms = queryContext.getOlapEngineRequestContext().getApplicationPermissions();
            // An access failure surfaces as an OlapRoleAuthorizationException, or as its runtime
            // variant, and is caught below. doExecute is therefore never reached without the
            // rights the subclass asked for.
            assertAccessRights(perms);

            return doExecute(queryContext);

        } catch (final TypeMismatchException ex) {
            OlapLoggers.GVI_REQUEST.error("GVI reporting error", ex);
            return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));

        } catch (final OlapDocsErrorException ex) {
            OlapLoggers.GVI_REQUEST.error("GVI reporting error", ex);

            final CdError error = ex.getError();
            return asError(dsParameters, new GviError(error.getCode(), error.getParams()));

        } catch (final OlapRoleAuthorizationException ex) {
            final String error = ex.getError().asMessage(queryContext.getDorveFenServerRequestContext().getBabylonService());
            return asError(dsParameters, new GviError(GviErrorCode.NOT_AUTH, error));

        } catch (final OlapRoleAuthorizationRuntimeException ex) {
            final String error = ex.getError().asMessage(queryContext.getDorveFenServerRequestContext().getBabylonService());
            return asError(dsParameters, new GviError(GviErrorCode.NOT_AUTH, error));
        }
    }

    //
    // Could Be Override
    //
    protected abstract void assertAccessRights(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException;

    /**
     * Every helper in this group delegates to one permission assertion, which throws when the
     * right is missing and otherwise returns normally. Subclasses combine them in their
     * assertAccessRights.
     */
    protected void assertReadAccess(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        perms.assertReportDashboardReaderEnabled();
    }

    protected void assertWriteAccess(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        perms.assertReportDashboardWriterEnabled();
    }

    protected void assertLayersWriteAccess(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        perms.assertReportDashboardLayersWriterEnabled();
    }

    protected void assertSnapshotsWriteAccess(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        perms.assertReportDashboardSnapshotsWriterEnabled();
    }

    /**
     * Picks the writer check for the app-local entity type. Only APPLICATION uses isForCreate,
     * which is passed on to the permission check. A null type makes the switch throw
     * NullPointerException before any check is run.
     */
    protected void assertAppLocalEntityWriteAccess(final OlapRoleApplicationPermissions perms,
                                                   final OlapDocsAppLocalEntityType type,
                                                   final boolean isForCreate) throws OlapRoleAuthorizationException {
        switch (type) {
            case LOCALIZATION:
                perms.assertReportDashboardLocalizationsWriterEnabled();
                return;
            case WIDGET_TEMPLATE:
                perms.assertReportDashboardWidgetTemplatesWriterEnabled();
                return;
            case THEME:
                perms.assertReportDashboardThemesWriterEnabled();
                return;
            case PAGE_COMPONENTS:
                perms.assertReportDashboardPageComponentsWriterEnabled();
                return;
            case APPLICATION:
                perms.assertReportDashboardApplicationWriterEnabled(isForCreate);
                return;
        }
        // This is reached only by an enum constant that none of the five cases handles. The plain
        // RuntimeException is not one of the exceptions execute catches, so it propagates out of
        // execute.
        throw new RuntimeException("internal error: unexpected app. local entity type [" + type.name() + "]");
    }

    /**
     * Matches assertAppLocalEntityWriteAccess for four of the types. For APPLICATION it calls the
     * separate created check instead of the writer check, so creating an application and writing
     * one can be granted apart.
     */
    protected void assertAppLocalEntityCreateAccess(final OlapRoleApplicationPermissions perms, final OlapDocsAppLocalEntityType type) throws OlapRoleAuthorizationException {
        switch (type) {
            case LOCALIZATION:
                perms.assertReportDashboardLocalizationsWriterEnabled();
                return;
            case WIDGET_TEMPLATE:
                perms.assertReportDashboardWidgetTemplatesWriterEnabled();
                return;
            case THEME:
                perms.assertReportDashboardThemesWriterEnabled();
                return;
            case PAGE_COMPONENTS:
                perms.assertReportDashboardPageComponentsWriterEnabled();
                return;
            case APPLICATION:
                perms.assertReportDashboardApplicationCreatedEnabled();
                return;
        }
        throw new RuntimeException("internal error: unexpected app. local entity type [" + type.name() + "]");
    }

    //
    // Must Override:
    //
    protected abstract GviResponse doExecute(final GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException;

    //
    // Helper Methods
    //
    @Override
    protected IOlapDocsRequestContext createRepositoryContext(final GviQueryContext queryContext) {
        // The repository context wraps the server request context together with the inherited
        // version value, and passes null as its third argument.
        final DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        return new OlapReportRepositoryRequestContext(serverRequestContext, version, null);
    }

    @Override
    protected OlapDocsRepository getDocsRepository(final GviQueryContext queryContext) {
        final DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        // The repository comes from the application context and depends on this query's runtime
        // context, so it is looked up again on every call.
        return serverRequestContext.getApplicationContext().getDocsRepository(queryContext.asRuntimeContext());
    }

    /**
     * Builds a one-column, one-row table whose single cell holds an object of the form
     * {reportName:...,existing:true}. For a report named Sales, the cell holds the key and string
     * forms of reportName and Sales, followed by the key form of existing and true. The existing
     * flag is always the literal true.
     */
    protected DataTable askForConfirmation(final String reportName) throws TypeMismatchException {
        DataTable table = new DataTable();
        table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

        TableRow row = new TableRow();

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(key("reportName")).append(":").append(str(reportName)).append(",");
        sb.append(key("existing")).append(":").append(true);
        sb.append("}");

        row.addCell(sb.toString());
        table.addRow(row);

        return table;
    }

    /**
     * Does the same as askForConfirmation but leaves out the report name, so the cell carries only
     * the existing flag set to true.
     */
    protected DataTable askForConfirmationNG() throws TypeMismatchException {
        DataTable table = new DataTable();
        table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

        TableRow row = new TableRow();

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(key("existing")).append(":").append(true);
        sb.append("}");

        row.addCell(sb.toString());
        table.addRow(row);

        return table;
    }

    @Nullable
    protected Boolean syncDiscussions(final GviQueryContext queryContext, final String fromUuid, final String toUuid) {
        final SbiDiscussionContext context = createDiscussionContext(queryContext);
        final SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);
        return discussionManager.synchronizeDiscussions(context, fromUuid, toUuid);
    }

    @Nullable
    protected Boolean syncDiscussions(final GviQueryContext queryContext, final String fromUuid) {
        final SbiDiscussionContext context = createDiscussionContext(queryContext);
        final SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);
        return discussionManager.synchronizeDiscussions(context, fromUuid);
    }

    @Nullable
    protected Boolean syncDiscussionsNG(final GviQueryContext queryContext, final OlapPath fromPath, @Nullable final OlapPath toPath) {
        final SbiDiscussionContext context = createDiscussionContext(queryContext);
        final SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);
        return discussionManager.synchronizeDiscussionsNG(context, fromPath, toPath);
    }

    @Nullable
    protected Boolean syncDiscussionsNG(final GviQueryContext queryContext, final OlapPath fromPath) {
        final SbiDiscussionContext context = createDiscussionContext(queryContext);
        final SbiDiscussionManager discussionManager = getDiscussionManager(queryContext);
        return discussionManager.synchronizeDiscussionsNG(context, fromPath);
    }

    //
    // Static Helper Methods:
    //
    protected static StringBuilder setupReportInfoNG(final IOlapDocsRequestContext repositoryContext,
                                                     final OlapDocsRepository repository,
                                                     final OlapDocsDashboardLabel report,
                                                     final boolean isMyDrive) throws RepositoryException, OlapDocsErrorException {
        // Builds one object with keys in a fixed order: name, path, pathAudit, permaLink and then
        // an optional parentPath. path, permaLink and parentPath are converted to logical paths
        // for the given drive, but pathAudit keeps the raw report path. The comma before
        // parentPath is written only when that key is added, so the object stays well formed
        // either way.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");

        final String reportName = OlapDocsWebReportingHelper.generateReportName(report.getLabelCaption());
        final String reportPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, report.getReportPath());
        final String permaLink = repository.toLogicalSimplePath(repositoryContext, isMyDrive, report.getPermaLink());

        sb.append(key("name")).append(":").append(str(reportName)).append(",");
        sb.append(key("path")).append(":").append(str(reportPath)).append(",");
        sb.append(key("pathAudit")).append(":").append(str(report.getReportPath())).append(",");
        sb.append(key("permaLink")).append(":").append(str(permaLink));

        final OlapDocsLabelPath parentPath = report.getParentPath();
        final OlapDocsLabelPath parentPathFromRoot = repository.getParentPathFromReportRootData(repositoryContext, parentPath);
        // When getParentPathFromReportRootData returns an empty path, the parentPath key is left
        // out entirely, and no empty value is written.
        if (parentPathFromRoot.size() > 0) {
            final String reportFolderPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, parentPathFromRoot.toSimplePath());
            sb.append(",");
            sb.append(key("parentPath")).append(":").append(str(reportFolderPath));
        }

        sb.append("}");
        return sb;
    }

    /**
     * The node's path is first made relative to its own root and only then converted to a logical
     * path. Both path and parentPath are therefore expressed relative to that root rather than as
     * full paths.
     */
    protected static StringBuilder setupReportNodeNG(final IOlapDocsRequestContext repositoryContext,
                                                     final OlapDocsRepository repository,
                                                     final OlapDocsReportNode node,
                                                     final boolean isMyDrive) {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");

        final OlapPath rootNG = node.rootNG;
        final OlapPath pathNG = node.pathNG;
        final OlapPath path = pathNG.relativeTo(rootNG);

        final String sPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, path.toSimplePath());

        sb.append(key("path")).append(":").append(str(sPath)).append(",");
        sb.append(key("name")).append(":").append(str(node.name));

        final OlapPath pPath = path.getParent();
        // A relative path without a parent leaves out the parentPath key, together with its
        // leading comma.
        if (pPath != null) {
            final String sPPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, pPath.toSimplePath());
            sb.append(",").append(key("parentPath")).append(":").append(str(sPPath));
        }

        sb.append("}");
        return sb;
    }

    /**
     * The name is read from the last element, index size() - 1, so report must hold at least one
     * element. parentPath is added only when the path has a parent and the logical conversion
     * returns a non-null value.
     */
    protected static StringBuilder setupAppLocalEntityInfo(final IOlapDocsRequestContext repositoryContext,
                                                           final OlapDocsRepository repository,
                                                           final OlapPath report,
                                                           final boolean isMyDrive) throws RepositoryException, OlapDocsErrorException {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");

        final String reportName = report.getName(report.size() - 1).getName();
        final String reportPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, report.toSimplePath());

        sb.append(key("name")).append(":").append(str(reportName)).append(",");
        sb.append(key("path")).append(":").append(str(reportPath));

        final OlapPath parentPath = report.getParent();
        String entityFolderPath = null;
        if (parentPath != null) {
            entityFolderPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, parentPath.toSimplePath());
        }
        if (entityFolderPath != null) {
            sb.append(",");
            sb.append(key("parentPath")).append(":").append(str(entityFolderPath));
        }

        sb.append("}");
        return sb;
    }

}
