package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DownloadAuditFile query.
 */
public class UxDownloadAuditFileQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDownloadAuditFileQueryMeta DownloadAuditFile = new UxDownloadAuditFileQueryMeta();

	private UxDownloadAuditFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadAuditFile);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}
}
