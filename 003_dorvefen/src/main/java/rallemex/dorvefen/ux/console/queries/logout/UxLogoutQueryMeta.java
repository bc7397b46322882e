package rallemex.dorvefen.ux.console.queries.logout;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the Logout query.
 */
public class UxLogoutQueryMeta extends UxConsoleQueryMeta {

	public static final UxLogoutQueryMeta Logout = new UxLogoutQueryMeta();

	private UxLogoutQueryMeta() {
		super(UxConsoleConstants.QueryName.Logout);
	}

	/**
	 * Only the request id is read; the query takes no parameters.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxLogoutQuery(this, params.getRequestId());
	}

	/**
	 * Null for the sessions the server cannot end (e.g. REST API calls).
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		if (context.isSessionLess()) {
			return null;
		}
		// Unlike the other console actions, this one continues with OPEN_INTERNAL, not RESULT.
		return new UxActionBuilder(context, Logout)
				.withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
				.build();
	}
}
