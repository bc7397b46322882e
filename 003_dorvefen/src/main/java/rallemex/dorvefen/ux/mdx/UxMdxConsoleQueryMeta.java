package rallemex.dorvefen.ux.mdx;

import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Base for the MDX console queries: authorized through the MDX IDE permission of the caller's
 * application permissions.
 */
public abstract class UxMdxConsoleQueryMeta extends UxQueryMeta {

    /**
     * The query name also becomes the last URL part in createQueryUrl.
     */
    protected UxMdxConsoleQueryMeta(UxConsoleConstants.QueryName queryName) {
        super(queryName);
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        // Every query meta in this package inherits this check; none shown overrides it.
        return context.getApplicationPermissions().isMdxIdeEnabled();
    }

    /**
     * The home query maps to the MDX console API root; every other query appends its name.
     */
    @Override
    public UxUrl createQueryUrl() {
        if (isHome()) {
            return UxUrlConstants.API_URL_MDX;
        }
        // E.g. BrowseSchema gives the MDX API root followed by the part BrowseSchema.
        return UxUrlConstants.API_URL_MDX.addPart(queryName.name());
    }
}
