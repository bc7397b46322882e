package rallemex.dorvefen.ux.mdx.queries.tidyExecute;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of TidyExecuteMdxScript (REST API): runs a script and answers tidy tables.
 */
public class UxTidyExecuteMdxScriptQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * Single shared meta for TidyExecuteMdxScript; the constructor is protected so other code uses
     * this instance.
     */
    public static final UxTidyExecuteMdxScriptQueryMeta TidyExecuteMdxScript = new UxTidyExecuteMdxScriptQueryMeta();

    protected UxTidyExecuteMdxScriptQueryMeta() {
        super(UxConsoleConstants.QueryName.TidyExecuteMdxScript);
    }

    /**
     * schemaName and script are required; json, flat and infos default to false.
     */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        String schemaName = params.getExistingStringParameter("schemaName");
        String script = params.getExistingStringParameter("script");
        boolean json = params.getBooleanParameter("json");
        boolean flat = params.getBooleanParameter("flat");
        boolean infos = params.getBooleanParameter("infos");
        // Boxed, unlike the flags, so no default limit is chosen here and the query gets whatever
        // the params return.
        Integer tidyMaxRowCount = params.getIntegerParameter("tidyMaxRowCount");
        // Read like the other flags.
        boolean reportingMF = params.getBooleanParameter("reportingMF");
        // The constructor takes the three flags before schemaName and script; keep this order when
        // adding parameters.
        return new UxTidyExecuteMdxScriptQuery(this, params.getRequestId(), json, flat, infos, schemaName, script, tidyMaxRowCount, reportingMF);
    }
}
