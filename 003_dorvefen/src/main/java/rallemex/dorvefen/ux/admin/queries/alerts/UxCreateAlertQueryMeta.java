package rallemex.dorvefen.ux.admin.queries.alerts;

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
 * Meta of the CreateAlert query.
 */
public class UxCreateAlertQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

	/**
	 * The only instance; parseQuery and createAction both use it.
	 */
	public static final UxCreateAlertQueryMeta CreateAlert = new UxCreateAlertQueryMeta();

	private UxCreateAlertQueryMeta() {
		super(UxConsoleConstants.QueryName.CreateAlert);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No parameter is read: a new alert needs only the request id.
		return new UxCreateAlertQuery(this, params.getRequestId());
	}

	/**
	 * Null when the user may not open the CreateAlert use case.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		UxUseCase useCase = context.getUseCase(UxAdminUseCaseName.CreateAlert);
		if (useCase == null) {
			return null;
		}
		// The builder is given the use case already checked non-null above.
		return new UxActionBuilder(context, CreateAlert).withUseCase(useCase).build();
	}
}
