/*
 * Creates one sub-directory in the MDX query repository. The name comes from the client, under the
 * parent folder given by nodeId. The meta class builds the query from request parameters.
 * doExecuteQuery checks the tree id and the name, resolves the parent, and only calls
 * repository.mkdir when the parent is an existing directory and the target does not exist yet.
 * Each outcome is reported as a successful action reply. The UxActionPerformed flag and, on
 * success, the new repository path tell the client whether anything was created.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.repository.MdxQueryRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class UxCreateMdxFileDirectoryQuery extends UxAbstractMdxFilesQuery {

    /**
     * Must equal "ic3-mdx-queries", otherwise nothing is created.
     */
    private final String                         treeId;

    /**
     * Parent folder node. Null or empty means the repository root.
     */
    @Nullable
    private final String                         nodeId;

    /**
     * New directory name, appended to the parent path.
     */
    private final String                         name;


    protected UxCreateMdxFileDirectoryQuery(final UxQueryMeta meta,
                                            final OlapRequestId requestId,
                                            final String treeId,
                                            final @Nullable String nodeId,
                                            final String name) {
        super(meta, requestId);
        this.treeId = treeId;
        this.nodeId = nodeId;
        this.name = name;
    }


    // ==========================================================================================
    // UxAbstractMdxFilesQuery

    @Override
    protected UxReply doExecuteQuery(final UxQueryContext queryContext,
                                     final MdxQueryRepository repository) {
        // Requests for another tree are answered with a not-performed action rather than an error.
        if (!"ic3-mdx-queries".equals(treeId)) {
            return UxReply.actionSuccess(new UxActionPerformed(false));
        }
        // An empty name would make the target path equal the parent, so it is refused.
        if (CdStringUtils.isEmpty(name)) {
            return UxReply.actionSuccess(new UxActionPerformed(false));
        }

        // The parent is resolved first. With nodeId null this gives "", and pDir becomes the base
        // directory itself.
        final String pPath = asMdxRepositoryPath(repository, nodeId);
        final File pDir = new File(repository.getRepositoryBaseDirectory(), pPath);
        // A missing parent, or a parent that is a file, falls through to the not-performed reply.
        if (pDir.exists() && pDir.isDirectory()) {
            // The child path is rebuilt with java.io.File and resolved again. Example: parent
            // "sales" and name "q1" give "sales/q1" on a '/' file system, and dPath is then the
            // resolved form of that.
            final String dPath = asMdxRepositoryPath(repository, new File(pPath, name).getPath());
            final File dir = new File(repository.getRepositoryBaseDirectory(), dPath);
            // An existing file or directory at the target is left untouched and reported as not
            // performed.
            if (!dir.exists()) {
                try {
                    final boolean created = repository.mkdir(dir);
                    // The created flag comes from repository.mkdir. The relative dPath is returned
                    // so the client can refer to the new node.
                    return UxReply.actionSuccess(new UxActionPerformed(created, dPath));
                } catch (final IOException ex) {
                    OlapLoggers.UX_REQUEST.error("[UX] could not create the MDX directory "
                                                 + dir.getPath(),
                                                 ex);
                    return UxReply.actionSuccess(new UxActionPerformed(false));
                }
            }
        }

        // Reached when the parent is missing or not a directory, or when the target already
        // exists.
        return UxReply.actionSuccess(new UxActionPerformed(false));
    }

}
