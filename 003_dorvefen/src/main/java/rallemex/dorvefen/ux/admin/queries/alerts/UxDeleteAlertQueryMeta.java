package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DeleteAlert query.
 */
public class UxDeleteAlertQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

	public static final UxDeleteAlertQueryMeta DeleteAlert = new UxDeleteAlertQueryMeta();

	private UxDeleteAlertQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteAlert);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// A missing uuid is not rejected here; the query reports it as an unknown alert.
		String uuid = params.getStringParameter("uuid");
		return new UxDeleteAlertQuery(this, params.getRequestId(), uuid);
	}

	/**
	 * Adds uuid to the URL; createAction also sends it as a parameter field.
	 */
	public UxUrl createQueryUrl(String uuid) {
		return createQueryUrl().addParam("uuid", uuid);
	}

	@Nullable
	public static UxAction createAction(UxQueryContext context, String uuid, @Nullable String name) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The confirmation names the alert, or shows its uuid when it has no name.
		String okCancel = babylon.translateActionCaption("DeleteAlert.okCancel", name != null ? name : uuid);
		// The uuid goes both in the URL and in a field with flags false, true, true, like the type
		// field of the Complete action.
		return new UxActionBuilder(context, DeleteAlert)
				.withUrl(DeleteAlert.createQueryUrl(uuid))
				.withOkCancel(okCancel)
				.withParams(new UxField(babylon, "uuid", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(uuid)))
				.build();
	}
}
