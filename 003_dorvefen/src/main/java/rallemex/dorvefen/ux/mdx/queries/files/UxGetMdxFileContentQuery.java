/*
 * Loads one stored MDX query by its repository path and returns its caption, schema name and MDX
 * text to the client. An empty path is answered with a PARAM_MISSING error. A path with no
 * matching repository entry is answered with FILE_UNKNOWN. Lookup goes through the repository, not
 * through the file system, after the path is resolved by the shared helper.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.repository.MdxQueryRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.queries.files.result.UxMdxFileContent;

import java.io.Serializable;

public class UxGetMdxFileContentQuery extends UxAbstractMdxFilesQuery {

    /**
     * Path as sent by the client. It is echoed back unchanged in both the error and the success
     * replies.
     */
    private final String                         path;


    protected UxGetMdxFileContentQuery(final UxQueryMeta meta,
                                       final OlapRequestId requestId,
                                       final String path) {
        super(meta, requestId);
        this.path = path;
    }


    // ==========================================================================================
    // UxAbstractMdxFilesQuery

    @Override
    protected UxReply doExecuteQuery(final UxQueryContext queryContext,
                                     final MdxQueryRepository repository) {
        // Checked here because the parent helper would map an empty path to "", the root, which is
        // not an entry.
        if (CdStringUtils.isEmpty(path)) {
            return UxReply.error(queryContext,
                                 CdError.create(UxErrorCode.PARAM_MISSING, new Serializable[]{"path"}));
        }

        final String rPath = asMdxRepositoryPath(repository, path);
        // findEntryByPath is the only lookup, and a null result means no entry at that path.
        final MdxQueryRepository.Query entry = repository.findEntryByPath(rPath);
        if (entry == null) {
            return UxReply.error(queryContext,
                                 CdError.create(UxErrorCode.FILE_UNKNOWN, new Serializable[]{path}));
        }

        final String caption = entry.getName();
        final String schema = entry.getSchemaName();
        final String mdx = entry.getContent();

        // The reply pairs the client's original path with the entry's name (shown as the caption),
        // schema name and content.
        return UxReply.actionSuccess(new UxMdxFileContent(path, caption, schema, mdx));
    }

}
