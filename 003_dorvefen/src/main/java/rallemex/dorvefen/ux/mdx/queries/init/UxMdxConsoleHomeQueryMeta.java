/*
 * Describes the MDX console home query. A single shared instance, registered under the console's
 * home query name, reports itself as the home query. It turns request parameters into a
 * UxMdxConsoleHomeQuery that carries only the request id.
 */
package rallemex.dorvefen.ux.mdx.queries.init;

import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

public class UxMdxConsoleHomeQueryMeta extends UxMdxConsoleQueryMeta {
    /**
     * This is the only instance, because the constructor is private.
     */
    public static final UxMdxConsoleHomeQueryMeta MdxConsoleHome = new UxMdxConsoleHomeQueryMeta();

    private UxMdxConsoleHomeQueryMeta() {
        super(UxConsoleConstants.QueryName.MdxConsoleHome);
    }

    @Override
    public boolean isHome() {
        return true;
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        return new UxMdxConsoleHomeQuery(this,
                params.getRequestId());
    }

    /**
     * Contributes no actions here; UxMdxConsoleHomeQuery creates its actions itself when executed.
     */
    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        return UxArrays.asList();
    }
}
