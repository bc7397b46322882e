package rallemex.dorvefen.ux.admin.queries.runtime.request;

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
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the cancel of a request by its client UUID: any user may cancel its own requests.
 */
public class UxCancelRequestExQueryMeta extends UxRuntimeQueryMeta {

	public static final UxCancelRequestExQueryMeta CancelRequestEx = new UxCancelRequestExQueryMeta();

	private UxCancelRequestExQueryMeta() {
		super(UxConsoleConstants.QueryName.CancelRequestEx);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Open to every user: the query is built with ownSessionOnly true, so it only cancels
		// requests of the user's session.
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String uuid = params.getStringParameter("uuid");
		// true is ownSessionOnly; CancelRequest passes false for the tenant-wide cancel.
		return new UxCancelRequestQuery(this, params.getRequestId(), uuid, true);
	}

	/**
	 * The action the console calls with the client UUID of the request to cancel.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The uuid field starts with no value; it is filled in when the action is called.
		return new UxActionBuilder(context, CancelRequestEx)
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "uuid", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
				.build();
	}
}
