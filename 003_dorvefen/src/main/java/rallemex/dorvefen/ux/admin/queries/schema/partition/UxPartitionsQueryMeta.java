package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Partitions query.
 */
public class UxPartitionsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxPartitionsQueryMeta Partitions = new UxPartitionsQueryMeta();

	private UxPartitionsQueryMeta() {
		super(UxConsoleConstants.QueryName.Partitions);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Required: getExistingStringParameter is used here, while table options are optional.
		String schemaName = params.getExistingStringParameter("schemaName");
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxPartitionsQuery(this, params.getRequestId(), schemaName, tableOptions);
	}
}
