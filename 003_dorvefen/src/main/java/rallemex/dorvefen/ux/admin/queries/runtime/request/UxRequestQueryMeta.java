package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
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
 * Meta of the state of a request: any user follows the requests of its session, the query checks which requests it may see.
 */
public class UxRequestQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The single shared instance; the static helpers below build their actions from it.
	 */
	public static final UxRequestQueryMeta Request = new UxRequestQueryMeta();

	private UxRequestQueryMeta() {
		super(UxConsoleConstants.QueryName.Request);
	}

	/**
	 * Open to every user, because the query itself checks whether the request is visible to the
	 * caller.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String uuid = params.getStringParameter("uuid");
		return new UxRequestQuery(this, params.getRequestId(), uuid);
	}

	/**
	 * The URL of this query for one request, carrying its UUID as the uuid parameter.
	 */
	public UxUrl createQueryUrl(String uuid) {
		return createQueryUrl().addParam("uuid", uuid);
	}

	/**
	 * Opens the details of that request (e.g. the latest run of a schedule).
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, String caption, DorveFenRequestStatus request) {
		// Callers must handle a null result, as the method is marked nullable.
		return new UxActionBuilder(context, Request)
				.withCaption(caption)
				.withUrl(Request.createQueryUrl(request.getRequestUUID()))
				.withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
				.build();
	}

	/**
	 * The action the console calls with the UUID of a running request to follow it.
	 */
	@Nullable
	public static UxAction createActionForMonitor(UxQueryContext context) {
		UxBabylonService babylon = context.getUxBabylonService();
		// No URL with a uuid here: the action declares a string field named uuid that the console
		// fills with the request to follow.
		return new UxActionBuilder(context, Request)
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "uuid", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
				.build();
	}
}
