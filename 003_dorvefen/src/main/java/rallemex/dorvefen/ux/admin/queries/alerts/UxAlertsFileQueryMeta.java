package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxSchedulerFileQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the AlertsFile query.
 */
public class UxAlertsFileQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

	/**
	 * The only instance, since the constructor is private; createAction builds on it.
	 */
	public static final UxAlertsFileQueryMeta AlertsFile = new UxAlertsFileQueryMeta();

	private UxAlertsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.AlertsFile);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The query is tied to the alerts scheduler and to SaveAlertsFile, so the file shown is
		// saved back through the alerts meta rather than another scheduler's.
		return new UxSchedulerFileQuery(this, params.getRequestId(), DorveFenSchedulerKind.ALERTS, UxSaveAlertsFileQueryMeta.SaveAlertsFile);
	}

	/**
	 * Null when the user may not open the AlertsFile use case.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		UxUseCase useCase = context.getUseCase(UxAdminUseCaseName.AlertsFile);
		if (useCase == null) {
			return null;
		}
		// The use case is attached so the client opens the AlertsFile view.
		return new UxActionBuilder(context, AlertsFile).withUseCase(useCase).build();
	}
}
