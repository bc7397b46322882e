package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the AuditFile query.
 */
public class UxAuditFileQueryMeta extends UxRuntimeQueryMeta {

	public static final UxAuditFileQueryMeta AuditFile = new UxAuditFileQueryMeta();

	private UxAuditFileQueryMeta() {
		super(UxConsoleConstants.QueryName.AuditFile);
	}
}
