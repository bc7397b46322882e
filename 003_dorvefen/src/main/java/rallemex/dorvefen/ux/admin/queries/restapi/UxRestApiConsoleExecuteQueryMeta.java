package rallemex.dorvefen.ux.admin.queries.restapi;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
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
 * Meta of the RestApiConsoleExecute query.
 */
public class UxRestApiConsoleExecuteQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance, also used by createAction to build the console's action.
	 */
	public static final UxRestApiConsoleExecuteQueryMeta RestApiConsoleExecute = new UxRestApiConsoleExecuteQueryMeta();

	private UxRestApiConsoleExecuteQueryMeta() {
		super(UxConsoleConstants.QueryName.RestApiConsoleExecute);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// GET is the same default that createAction puts in the method field, so an absent method
		// and an untouched form behave alike.
		String method = params.getStringParameter("method", "GET");
		// The URL is required and the JSON arguments are optional.
		String url = params.getExistingStringParameter("url");
		String args = params.getStringParameter("args");
		return new UxRestApiConsoleExecuteQuery(this, params.getRequestId(), method, url, args);
	}

	/**
	 * The action of the REST API console sending a REST API call (method, URL and JSON arguments).
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The field names must stay equal to the parameter names that parseQuery reads. Method
		// starts at GET, and url and args start empty.
		return new UxActionBuilder(context, RestApiConsoleExecute)
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(
						new UxField(babylon, "method", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue("GET")),
						new UxField(babylon, "url", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()),
						new UxField(babylon, "args", new UxFieldMeta(UxFieldTypes.TEXT, true, false, false), new UxFieldValue()))
				.build();
	}
}
