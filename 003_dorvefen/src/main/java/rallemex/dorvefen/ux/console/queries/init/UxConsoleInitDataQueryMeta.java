package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ConsoleInitData query.
 */
public class UxConsoleInitDataQueryMeta extends UxConsoleQueryMeta {

	/**
	 * This is the single instance; it both parses the query and stands for it in actions.
	 */
	public static final UxConsoleInitDataQueryMeta ConsoleInitData = new UxConsoleInitDataQueryMeta();

	private UxConsoleInitDataQueryMeta() {
		super(UxConsoleConstants.QueryName.ConsoleInitData);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The page asking for its data follows the query name in the path, e.g.
		// /console/ConsoleInitData/dorveFen/console/admin.
		String pathInfo = params.getPathInfo();
		// The path info and the schema id are passed to the query as read, without checks here.
		UxSchemaId schemaId = params.getSchemaIdParameter();
		return new UxConsoleInitDataQuery(this, params.getRequestId(), pathInfo, schemaId);
	}
}
