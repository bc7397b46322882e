package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SaveAlert query.
 */
public class UxSaveAlertQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

	public static final UxSaveAlertQueryMeta SaveAlert = new UxSaveAlertQueryMeta();

	private UxSaveAlertQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveAlert);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The edited alert comes back whole as the model parameter.
		UxModel model = params.getModelParameter("model");
		return new UxSaveAlertQuery(this, params.getRequestId(), model);
	}

	/**
	 * The action that sends the edited alert back; create tells a new alert from an existing one.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, boolean create, @Nullable String uuid) {
		UxBabylonService babylon = context.getUxBabylonService();
		// With create false the uuid is added to the URL, so callers pass the alert's uuid then;
		// CreateAlert passes null with create true.
		UxUrl url = create ? SaveAlert.createQueryUrl() : SaveAlert.createQueryUrl().addParam("uuid", uuid);
		return new UxActionBuilder(context, SaveAlert)
				.withUrl(url)
				.withCaption(babylon.translateActionCaption(create ? "SaveAlert.create" : "SaveAlert"))
				.build();
	}
}
