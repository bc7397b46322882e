package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveAlertsFile query.
 */
public class UxSaveAlertsFileQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

	public static final UxSaveAlertsFileQueryMeta SaveAlertsFile = new UxSaveAlertsFileQueryMeta();

	private UxSaveAlertsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveAlertsFile);
	}
}
