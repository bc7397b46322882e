package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxDownloadSchedulerFileQuery;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DownloadAlertsFile query.
 */
public class UxDownloadAlertsFileQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

	public static final UxDownloadAlertsFileQueryMeta DownloadAlertsFile = new UxDownloadAlertsFileQueryMeta();

	private UxDownloadAlertsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadAlertsFile);
	}

	/**
	 * The reply is sent as an attachment, as with DownloadServerConfFile, rather than as a
	 * payload.
	 */
	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameter is read: the whole alerts scheduler file is sent.
		return new UxDownloadSchedulerFileQuery(this, params.getRequestId(), DorveFenSchedulerKind.ALERTS);
	}

	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		// Unlike AlertsFile, no use case is looked up, so this never returns null despite the
		// annotation.
		return new UxActionBuilder(context, DownloadAlertsFile).build();
	}
}
