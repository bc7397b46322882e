/*
 * Lists report names through the repository's listReportNamesX call, either under one caller-given
 * path or under the three standard roots (shared, users and the current user). doExecute picks the
 * mode from whether path is empty, and both modes write one flat row per returned name in sorted
 * order. The root-based mode also attaches the root paths and UUIDs as custom table properties,
 * while the path-based mode adds none. Only read access is required.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsNameEx;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportNode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviListReportNamesXQuery extends GviAbstractReportQuery {
    /**
     * Optional; when empty, the query lists all three roots instead of one folder.
     */
    @Nullable
    private final String path;

    public GviListReportNamesXQuery(DataSourceParameters dsParameters, String uuid, @Nullable String path) {
        super(dsParameters,uuid);
        this.path=path;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI List Report Names (X)";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertReadAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);
        // Any path that CdStringUtils.isEmpty reports as empty selects the three-root listing;
        // otherwise only the given folder is listed.
        return (CdStringUtils.isEmpty(path))?
            fromScratch(queryContext, repository, repositoryContext):
            fromPath(queryContext, repository, repositoryContext);
    }

    private GviResponse fromPath(IOlapCancellingContext context, OlapDocsRepository repository, IOlapDocsRequestContext repositoryContext) throws OlapDocsErrorException, TypeMismatchException {
        // The path is read as a simple path string, and this method is reached only when path is
        // non-empty.
        OlapPath sPath = OlapPath.createFromSimplePath(path);
        List<OlapDocsNameEx> names = repository.listReportNamesX(repositoryContext, sPath);
        List<OlapDocsNameEx> sorted = OlapDocsNameEx.sort(names);
        GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable(true, false);
        for (OlapDocsNameEx report : sorted) {
            // Every row in this mode is tagged with the group "n/a" and has parent -1, because
            // names are not split into roots here.
            add("n/a", rows, 0, -1, report);
        }
        DataTable table = rows.asDataTable();
        // No custom properties are set in this mode, unlike fromScratch.
        return new GviDataTableResponse(context, dsParameters, table);

    }

    private GviResponse fromScratch(IOlapCancellingContext context, OlapDocsRepository repository, IOlapDocsRequestContext repositoryContext) throws OlapDocsErrorException, TypeMismatchException {
        // A missing root leaves its path and UUID null; that null path is still passed to
        // listReportNamesX, and the matching property becomes an empty string.
        OlapDocsReportNode sharedInfo = repository.getRootReportDataSharedPathInfo(repositoryContext);
        OlapPath sharedPath = sharedInfo != null ? OlapPath.createFromSimplePath(sharedInfo.path) : null;
        OlapPath sharedUUID = sharedInfo != null ? OlapPath.createFromUUID(sharedInfo.uuid) : null;
        OlapDocsReportNode usersInfo = repository.getRootReportDataUsersPathInfo(repositoryContext);
        OlapPath usersPath = usersInfo != null ? OlapPath.createFromSimplePath(usersInfo.path) : null;
        OlapPath usersUUID = usersInfo != null ? OlapPath.createFromUUID(usersInfo.uuid) : null;
        OlapDocsReportNode userInfo = repository.getRootReportDataUserPathInfo(repositoryContext);
        OlapPath userPath = userInfo != null ? OlapPath.createFromSimplePath(userInfo.path) : null;
        OlapPath userUUID = userInfo != null ? OlapPath.createFromUUID(userInfo.uuid) : null;
        List<OlapDocsNameEx> shared = OlapDocsNameEx.sort(repository.listReportNamesX(repositoryContext, sharedPath));
        List<OlapDocsNameEx> users = OlapDocsNameEx.sort(repository.listReportNamesX(repositoryContext, usersPath));
        List<OlapDocsNameEx> user = OlapDocsNameEx.sort(repository.listReportNamesX(repositoryContext, userPath));
        GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable(true, false);
        for (OlapDocsNameEx report : shared) {
            add("shared", rows, 0, -1, report);
        }
        // Rows are appended group by group (shared, then users, then user), so each group forms
        // one contiguous block; for example, 2 shared names put the first users row at index 2.
        int usersOffset=rows.size();
        for (OlapDocsNameEx report : users) {
            add("users", rows, usersOffset, -1, report);
        }
        int userOffset=rows.size();
        for (OlapDocsNameEx report : user) {
            add("user", rows, userOffset, -1, report);
        }
        DataTable table = rows.asDataTable();
        // Every response from this mode carries all six keys, with an empty string for a root that
        // was not found.
        table.setCustomProperty("sharedPath", sharedPath != null ? sharedPath.toSimplePath() : "");
        table.setCustomProperty("sharedUUID", sharedUUID != null ? sharedUUID.toUUID() : "");
        table.setCustomProperty("usersPath", usersPath != null ? usersPath.toSimplePath() : "");
        table.setCustomProperty("usersUUID", usersUUID != null ? usersUUID.toUUID() : "");
        table.setCustomProperty("userPath", userPath != null ? userPath.toSimplePath() : "");
        table.setCustomProperty("userUUID", userUUID != null ? userUUID.toUUID() : "");
        return new GviDataTableResponse(context, dsParameters, table);
    }

    /**
     * Writes exactly one row for the given name without visiting its children, so the table holds
     * only what listReportNamesX returned.
     */
    private void add(String group, GviMdxEntitiesDataTable rows, int groupOffset, int parentRowId, OlapDocsNameEx name) {
        rows.addWithCaption_(group, name.getName(), name.getUuid(), name.getPath(), parentRowId, name.getType());
    }
}
