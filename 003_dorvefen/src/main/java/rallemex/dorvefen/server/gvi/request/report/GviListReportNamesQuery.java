/*
 * Builds a tree-shaped data table of report names from three repository roots: shared, users and
 * the current user. doExecute creates the repository context and repository, then asTree looks up
 * each root, fetches and sorts its name tree, and flattens it depth-first into rows tagged with
 * the group name. Each row's parent link is a row index counted from the start of that row's
 * group. The root paths and UUIDs are attached as custom table properties, and only read access is
 * required.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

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

public class GviListReportNamesQuery extends GviAbstractReportQuery {
    /**
     * When true, only folder entries become rows, but their children are still visited.
     */
    private final boolean folderOnly;

    public GviListReportNamesQuery(DataSourceParameters dsParameters, String uuid, boolean folderOnly) {
        super(dsParameters,uuid);
        this.folderOnly=folderOnly;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI List Report Names";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertReadAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);
        return asTree(queryContext, repository, repositoryContext);
    }

    private GviResponse asTree(IOlapCancellingContext context, OlapDocsRepository repository, IOlapDocsRequestContext repositoryContext) throws OlapDocsErrorException, TypeMismatchException {
        // Any root lookup may yield null, in which case the path and UUID derived from it stay
        // null and the matching custom property below becomes an empty string.
        OlapDocsReportNode sharedInfo = repository.getRootReportDataSharedPathInfo(repositoryContext);
        OlapPath sharedPath = sharedInfo != null ? OlapPath.createFromSimplePath(sharedInfo.path) : null;
        OlapPath sharedUUID = sharedInfo != null ? OlapPath.createFromUUID(sharedInfo.uuid) : null;
        OlapDocsReportNode usersInfo = repository.getRootReportDataUsersPathInfo(repositoryContext);
        OlapPath usersPath = usersInfo != null ? OlapPath.createFromSimplePath(usersInfo.path) : null;
        OlapPath usersUUID = usersInfo != null ? OlapPath.createFromUUID(usersInfo.uuid) : null;
        OlapDocsReportNode userInfo = repository.getRootReportDataUserPathInfo(repositoryContext);
        OlapPath userPath = userInfo != null ? OlapPath.createFromSimplePath(userInfo.path) : null;
        OlapPath userUUID = userInfo != null ? OlapPath.createFromUUID(userInfo.uuid) : null;
        // A null root path is handed to the repository as is, and each list is sorted before rows
        // are added, so row order follows that sort.
        List<OlapDocsNameEx> shared = OlapDocsNameEx.sort(repository.getTreeReportNames(repositoryContext, sharedPath));
        List<OlapDocsNameEx> users = OlapDocsNameEx.sort(repository.getTreeReportNames(repositoryContext, usersPath));
        List<OlapDocsNameEx> user = OlapDocsNameEx.sort(repository.getTreeReportNames(repositoryContext, userPath));
        GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable(true, false);
        for (OlapDocsNameEx report : shared) {
            add("shared", rows, 0, -1, report);
        }
        // Offsets are taken from the table size after the previous group is written, so each
        // group's row indexes restart at 0; for example, with 3 shared rows usersOffset is 3 and
        // the first users row has group index 0.
        int usersOffset=rows.size();
        for (OlapDocsNameEx report : users) {
            add("users", rows, usersOffset, -1, report);
        }
        int userOffset=rows.size();
        for (OlapDocsNameEx report : user) {
            add("user", rows, userOffset, -1, report);
        }
        DataTable table = rows.asDataTable();
        // All six properties are set on every response, with an empty string for a root that was
        // not found.
        table.setCustomProperty("sharedPath", sharedPath != null ? sharedPath.toSimplePath() : "");
        table.setCustomProperty("sharedUUID", sharedUUID != null ? sharedUUID.toUUID() : "");
        table.setCustomProperty("usersPath", usersPath != null ? usersPath.toSimplePath() : "");
        table.setCustomProperty("usersUUID", usersUUID != null ? usersUUID.toUUID() : "");
        table.setCustomProperty("userPath", userPath != null ? userPath.toSimplePath() : "");
        table.setCustomProperty("userUUID", userUUID != null ? userUUID.toUUID() : "");
        return new GviDataTableResponse(context, dsParameters, table);
    }

    /**
     * Recursive depth-first walk: a node's row is written before its children, which come from
     * getSortedChildren, so each subtree occupies consecutive rows; top-level names get parent -1.
     */
    private void add(String group, GviMdxEntitiesDataTable rows, int groupOffset, int parentRowId, OlapDocsNameEx name) {
        if (!folderOnly||name.isFolder()) {
            rows.addWithCaption_(group, name.getName(), name.getUuid(), name.getPath(), parentRowId, name.getType());
        }
        // rowId is the group-relative index of the last row in the table; for example, with
        // groupOffset 3 and size 5 after the add it is 5-1-3 = 1, and every child then gets 1 as
        // its parent.
        int rowId = rows.size()-1-groupOffset;
        for (OlapDocsNameEx child : name.getSortedChildren()) {
            add(group, rows, groupOffset,rowId, child);
        }
    }
}
