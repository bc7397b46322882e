package rallemex.dorvefen.ux.mdx.queries.discover;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Single shared meta for DiscoverSchema; the constructor is protected so other code uses the
 * DiscoverSchema instance.
 */
public class UxDiscoverSchemaQueryMeta extends UxMdxConsoleQueryMeta {

    public static final UxDiscoverSchemaQueryMeta DiscoverSchema = new UxDiscoverSchemaQueryMeta();

    protected UxDiscoverSchemaQueryMeta() {
        super(UxConsoleConstants.QueryName.DiscoverSchema);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // schemaName is required; the query carries the request id from the params so its reply
        // can be matched to the request.
        return new UxDiscoverSchemaQuery(this, params.getRequestId(), params.getExistingStringParameter("schemaName"));
    }
}
