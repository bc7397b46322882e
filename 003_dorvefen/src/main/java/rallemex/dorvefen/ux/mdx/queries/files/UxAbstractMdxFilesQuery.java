/*
 * Parent of the MDX file queries: it resolves the MDX query repository once per request and hands
 * it to a subclass. executeQuery pulls the strings repository from the server request context,
 * selects the MDX entry, and passes it to doExecuteQuery. The static helpers turn a client node id
 * or a java.io.File into a repository path, and subclasses join that path back onto the repository
 * base directory when they touch the disk. Both helpers return paths relative to the repository,
 * so the ids sent to the client stay free of the base directory.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.gwt.server.repository.CompositeTypeRepository;
import rallemex.dorvefen.gwt.server.repository.MdxQueryRepository;
import rallemex.dorvefen.gwt.server.repository.StringRepository;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.PersistentString;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public abstract class UxAbstractMdxFilesQuery extends UxMdxConsoleQuery {

    protected UxAbstractMdxFilesQuery(final UxQueryMeta meta, final OlapRequestId requestId) {
        super(meta, requestId);
    }


    /**
     * Final step of the query run: subclasses never look up the repository themselves and only
     * implement doExecuteQuery.
     */
    @Override
    protected UxReply executeQuery(final UxQueryContext queryContext) {
        final UxServerRequestContext serverRequestContext = queryContext.asServerRequestContext();
        final CompositeTypeRepository repositories = serverRequestContext.getStringsRepository();
        // The composite repository holds one repository per PersistentStringType, and the MDX
        // entry is cast to MdxQueryRepository. That cast expects the MDX slot to hold that class.
        final MdxQueryRepository repository = (MdxQueryRepository) repositories
            .getRepository(PersistentString.PersistentStringType.MDX);
        return doExecuteQuery(queryContext, repository);
    }



    // ==========================================================================================
    // UxAbstractMdxFilesQuery

    protected abstract UxReply doExecuteQuery(final UxQueryContext queryContext,
                                              final MdxQueryRepository repository);



    // ==========================================================================================
    // helpers


    protected static String asMdxRepositoryPath(final StringRepository repository,
                                                final @Nullable String path) {
        // A null or empty node id maps to "", which callers then join onto the base directory to
        // reach the repository root.
        if (CdStringUtils.isEmpty(path)) {
            return "";
        }

        // A new OlapFileSystem is built on each call from the repository's VFS and base directory,
        // so the path is always resolved against this repository.
        final OlapFileSystem fs = OlapFileSystem.createFileSystem(repository.getVfs(),
                                                                  repository
                                                                      .getRepositoryBaseDirectory());
        // The returned value is the OlapFile's own path string. Callers use it as the
        // repository-relative path.
        final OlapFile olapFile = fs.create(path);
        return olapFile.getPath();
    }

    /**
     * Overload for files found on disk (directory listings, entry XML files). It gives their path
     * relative to the base directory, as computed by CdVFileSystem.toRelativePath.
     */
    protected static String asMdxRepositoryPath(final StringRepository repository,
                                                final File file) {
        return CdVFileSystem.toRelativePath(repository.getRepositoryBaseDirectory(), file)
            .getPath();
    }

}
