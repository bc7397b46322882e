package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the AuditFiles query.
 */
public class UxAuditFilesQueryMeta extends UxRuntimeQueryMeta {

	public static final UxAuditFilesQueryMeta AuditFiles = new UxAuditFilesQueryMeta();

	private UxAuditFilesQueryMeta() {
		super(UxConsoleConstants.QueryName.AuditFiles);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The table options are passed as they come; the query fills any missing ones with
		// defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxAuditFilesQuery(this, params.getRequestId(), tableOptions);
	}
}
