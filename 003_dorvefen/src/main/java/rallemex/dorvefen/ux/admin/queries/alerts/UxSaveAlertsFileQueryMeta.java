package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxSaveSchedulerFileQuery;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveAlertsFile query.
 */
public class UxSaveAlertsFileQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

	public static final UxSaveAlertsFileQueryMeta SaveAlertsFile = new UxSaveAlertsFileQueryMeta();

	private UxSaveAlertsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveAlertsFile);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The revision is read as an Integer and may be null; content is read with
		// getExistingStringParameter.
		Integer revNumber = params.getIntegerParameter("revNumber");
		String content = params.getExistingStringParameter("content");
		// Same file query as other schedulers, bound here to ALERTS.
		return new UxSaveSchedulerFileQuery(this, params.getRequestId(), DorveFenSchedulerKind.ALERTS, revNumber, content);
	}
}
