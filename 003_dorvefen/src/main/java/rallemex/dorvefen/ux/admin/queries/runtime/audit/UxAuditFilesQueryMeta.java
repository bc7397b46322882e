package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the AuditFiles query.
 */
public class UxAuditFilesQueryMeta extends UxRuntimeQueryMeta {

	public static final UxAuditFilesQueryMeta AuditFiles = new UxAuditFilesQueryMeta();

	private UxAuditFilesQueryMeta() {
		super(UxConsoleConstants.QueryName.AuditFiles);
	}
}
