package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Offlines query.
 */
public class UxOfflinesQueryMeta extends UxAbstractSchemaQueryMeta {

	/**
	 * Single shared instance; the private constructor keeps it the only one.
	 */
	public static final UxOfflinesQueryMeta Offlines = new UxOfflinesQueryMeta();

	private UxOfflinesQueryMeta() {
		super(UxConsoleConstants.QueryName.Offlines);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be absent; the query fills missing options with its defaults at execution.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxOfflinesQuery(this, params.getRequestId(), tableOptions);
	}
}
