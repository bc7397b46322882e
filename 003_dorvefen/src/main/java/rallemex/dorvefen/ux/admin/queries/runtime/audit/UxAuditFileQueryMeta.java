package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the AuditFile query.
 */
public class UxAuditFileQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance. Its authorization comes from the runtime base, so it needs the monitoring
	 * of requests.
	 */
	public static final UxAuditFileQueryMeta AuditFile = new UxAuditFileQueryMeta();

	private UxAuditFileQueryMeta() {
		super(UxConsoleConstants.QueryName.AuditFile);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The name is read as optional, and a null value is passed on for the query to handle.
		String name = params.getStringParameter("name");
		return new UxAuditFileQuery(this, params.getRequestId(), name);
	}
}
