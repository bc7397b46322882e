package rallemex.dorvefen.ux.mdx;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;

/**
 * Base of the queries of the MDX console application.
 */
public abstract class UxMdxConsoleQuery extends UxQuery {

    /**
     * Meta and request id go unchanged to UxQuery; only subclasses can build one.
     */
    protected UxMdxConsoleQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }
}
