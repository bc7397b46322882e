package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * The client drops the builder cache it keeps (the names of the schema definitions) and gets it
 * anew from the definitions currently deployed.
 */
public class UxBuilderRefreshCacheQueryMeta extends UxBuilderQueryMeta {

    public static final UxBuilderRefreshCacheQueryMeta BuilderRefreshCache = new UxBuilderRefreshCacheQueryMeta();

    protected UxBuilderRefreshCacheQueryMeta() {
        super(UxConsoleConstants.QueryName.BuilderRefreshCache);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Takes no parameters besides the request id; the cache is rebuilt from the deployed
        // definitions.
        return new UxSchemaDefsCacheQuery(this, params.getRequestId());
    }
}
