/*
 * Deletes a folder or an MDX entry file from the MDX query repository, as chosen by a tree node
 * id. After the tree id check, the node id is resolved to a file under the base directory. Removal
 * is only passed to repository.delete for a non-root directory that is not a revision folder, or
 * for a file whose path ends with "icc-mdx". The result flag of the action reply is the value
 * repository.delete returned, or false for every rejected case.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.gwt.server.repository.MdxQueryRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;

public class UxDeleteMdxFileQuery extends UxAbstractMdxFilesQuery {

    /**
     * Must be "ic3-mdx-queries" for anything to be deleted.
     */
    private final String                         treeId;

    /**
     * Node to delete, as a repository path.
     */
    private final String                         nodeId;


    protected UxDeleteMdxFileQuery(final UxQueryMeta meta,
                                   final OlapRequestId requestId,
                                   final String treeId,
                                   final String nodeId) {
        super(meta, requestId);
        this.treeId = treeId;
        this.nodeId = nodeId;
    }


    // ==========================================================================================
    // UxAbstractMdxFilesQuery

    @Override
    protected UxReply doExecuteQuery(final UxQueryContext queryContext,
                                     final MdxQueryRepository repository) {
        // Other trees are answered with a not-performed action.
        if (!"ic3-mdx-queries".equals(treeId)) {
            return UxReply.actionSuccess(new UxActionPerformed(false));
        }

        // An empty nodeId resolves to the base directory itself; the root directory is never
        // passed to repository.delete.
        final String rPath = asMdxRepositoryPath(repository, nodeId);
        final File path = new File(repository.getRepositoryBaseDirectory(), rPath);
        // Both sides are made absolute and normalized before comparing, so spellings such as
        // "a/.." or "." that resolve to the base directory are also caught as the root.
        final boolean isBaseDirectory = path.getAbsoluteFile().toPath().normalize().equals(
            new File(repository.getRepositoryBaseDirectory(), "").getAbsoluteFile().toPath().normalize());
        final boolean deleted;
        // Directories qualify unless they are the root or a revision folder (per
        // CdVFileSystem.isRevFolder). Files qualify only by the "icc-mdx" path suffix. Anything
        // else, including a path that does not exist, is not deleted.
        if ((path.isDirectory() && !isBaseDirectory && !CdVFileSystem.isRevFolder(path))
            || (path.isFile() && path.getPath().endsWith("icc-mdx"))) {
            deleted = repository.delete(path);
        } else {
            deleted = false;
        }
        return UxReply.actionSuccess(new UxActionPerformed(deleted));
    }

}
