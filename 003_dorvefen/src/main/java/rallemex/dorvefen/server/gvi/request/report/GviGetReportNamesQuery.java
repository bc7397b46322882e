/*
 * Lists report names from the docs repository as an entity table, either flat or as a folder tree.
 * doExecute creates the repository context and repository, then branches on asTree. asList adds
 * every flat name with type OTHER and then sorts the rows by name. asTree sorts the top-level
 * nodes and walks them depth-first through add, giving each row the row index of its parent.
 * folderOnly is used only in the tree walk. Access needs read rights.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsName;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsNameEx;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import java.util.List;

public class GviGetReportNamesQuery extends GviAbstractReportQuery {

    //-------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------

    public GviGetReportNamesQuery(DataSourceParameters dsParameters,
                                  String uuid,
                                  boolean asTree,
                                  boolean folderOnly) {
        super(dsParameters, uuid);

        // asTree chooses between the flat list and the parent-linked tree.
        this.asTree = asTree;
        // folderOnly is consulted only in add, so it has no effect when asTree is false.
        this.folderOnly = folderOnly;
    }

    //-------------------------------------------------------------
    // User Friendly Name
    //-------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        return TYPE_NAME;
    }

    //-------------------------------------------------------------
    // Permissions
    //-------------------------------------------------------------

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
        assertReadAccess(permissions);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {

        IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);

        // The flat list is the default branch; the tree is built only when asTree is true.
        if (!asTree) {
            return asList(queryContext, repository, repositoryContext);
        }

        return asTree(queryContext, repository, repositoryContext);
    }

    //-------------------------------------------------------------
    // Internals
    //-------------------------------------------------------------

    private GviResponse asList(IOlapCancellingContext context,
                               OlapDocsRepository repository,
                               IOlapDocsRequestContext repositoryContext) throws OlapDocsErrorException, TypeMismatchException {

        // GviMdxEntitiesDataTable collects the rows before they are converted to a DataTable.
        final GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable();

        final List<OlapDocsName> names = repository.getFlatReportNames(repositoryContext);

        for (final OlapDocsName name : names) {

            // Each flat name becomes a row with its name as caption, its uuid, and the generic
            // entity type OTHER. No path or parent index is recorded.
            rows.addWithCaption(name.getName(),
                    name.getUuid(),
                    OlapEntityType.OTHER);
        }

        // Rows are sorted after all of them have been added, so the repository's own order does
        // not matter.
        rows.orderByName();

        final DataTable table = rows.asDataTable();

        return new GviDataTableResponse(context, dsParameters, table);
    }

    private GviResponse asTree(IOlapCancellingContext context,
                               OlapDocsRepository repository,
                               IOlapDocsRequestContext repositoryContext) throws OlapDocsErrorException, TypeMismatchException {

        final GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable();

        final List<OlapDocsNameEx> names = repository.getTreeReportNames(repositoryContext);

        // Roots are sorted before the walk, and add sorts each level's children through
        // getSortedChildren. Each row is therefore added right after its parent, in sorted order.
        for (final OlapDocsNameEx name : OlapDocsNameEx.sort(names)) {
            // Top-level nodes get parent index -1 to mark them as roots.
            add(rows, -1, name);
        }

        final DataTable table = rows.asDataTable();

        return new GviDataTableResponse(context, dsParameters, table);
    }

    private void add(GviMdxEntitiesDataTable rows, int parentRowId, OlapDocsNameEx name) {

        // When folderOnly is true, non-folder nodes get no row, but their children are still
        // visited.
        if ((!folderOnly) || (name.isFolder())) {
            rows.addWithCaption_(null,
                    name.getName(),
                    name.getUuid(),
                    name.getPath(),
                    parentRowId,
                    name.getType());
        }

        // Taken after the optional add, this is the index of the row just appended for this node.
        // For example, folder A as a root becomes row 0 with parent -1, and its children B and C
        // become rows 1 and 2, both with parent 0. If this node added no row, the index is that of
        // the last row added, or -1 while the table is still empty.
        final int rowId = rows.size() - 1;

        // rowId is computed once before the loop, so every child of this node receives the same
        // parent index even though each recursive call adds more rows.
        for (final OlapDocsNameEx child : name.getSortedChildren()) {
            add(rows, rowId, child);
        }
    }

    //-------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------

    private final boolean asTree;
    private final boolean folderOnly;


    //-------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------

    public static final String TYPE_NAME = "GVI Get Report Names";
}
