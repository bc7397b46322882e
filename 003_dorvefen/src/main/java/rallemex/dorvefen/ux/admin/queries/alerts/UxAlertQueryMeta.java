/*
 * Metadata for the single-alert admin query, shared through the Alert instance. It parses the uuid
 * request parameter into an UxAlertQuery, builds a query URL that carries the uuid, and reuses the
 * alerts list help link. It also assembles the use case shown around an alert. That use case
 * always offers the cron action, adds a link to the latest schedule request when its status is
 * still known, and adds a delete action when a uuid is given.
 */
package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.ux.admin.queries.runtime.request.UxRequestQueryMeta;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxCronQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseTitle;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxAlertQueryMeta extends UxAbstractAlertsScheduleQueryMeta
{
	/**
	 * Shared instance that createUseCase uses for its actions and URLs.
	 */
	public static final UxAlertQueryMeta Alert = new UxAlertQueryMeta();
	
	// <editor-fold defaultstate="collapsed" desc="Constructor">
	protected UxAlertQueryMeta()
	{
		super(UxConsoleConstants.QueryName.Alert);
	}
	
	// </editor-fold>
	
	@Override
	@Nullable
	public UxUrl helpUrl()
	{
		return UxAlertsQueryMeta.Alerts.helpUrl();
	}
	
	@Override
	public List<UxAction> createActions(UxQueryContext context)
	{
		// createUseCase appends to the returned list, so it has to accept additions.
		return UxArrays.asList(new UxAction[] { UxCronQueryMeta.createAction(context) });
	}
	
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException
	{
		// When the parameter yields null or empty, UxAlertQuery reports an unknown alert instead
		// of failing here.
		String uuid = params.getStringParameter("uuid");
		return new UxAlertQuery(this, params.getRequestId(), uuid);
	}
	
	public UxUrl createQueryUrl(String uuid)
	{
		return createQueryUrl().addParam("uuid", uuid);
	}
	
	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String uuid, @Nullable String name,
			@Nullable String requestUuid)
	{
		UxBabylonService babylon = context.getUxBabylonService();
		List<UxAction> actions = Alert.createActions(context);
		// A request uuid whose status the manager no longer returns is skipped without an action.
		if (requestUuid != null)
		{
			DorveFenRequestStatusManager manager = context.getRequestStatusManager();
			DorveFenRequestStatus request = manager.getRequestStatus(requestUuid);
			if (request != null)
			{
				actions.add(
						UxRequestQueryMeta.createAction(context, babylon.translateActionCaption("ScheduleRequest"), request));
			}
		}
		if (uuid != null)
		{
			// The name, which may be null, is passed to the delete action together with the uuid.
			actions.add(UxDeleteAlertQueryMeta.createAction(context, uuid, name));
		}
		// The URL and the bookmark both come from createQueryUrl with the same uuid, and the extra
		// title pairs the Alerts use case with that uuid.
		return new UxUseCaseBuilder(context, Alert)
				.withId(UxAdminUseCaseName.Alert)
				.withUrl(Alert.createQueryUrl(uuid))
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Alerts), uuid,
						UxAdminUseCaseRepository.asBookmark(Alert.createQueryUrl(uuid))))
				.withActions(actions).build(true);
	}
}
