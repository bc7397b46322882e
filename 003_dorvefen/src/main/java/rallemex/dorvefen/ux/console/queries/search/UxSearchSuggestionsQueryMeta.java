package rallemex.dorvefen.ux.console.queries.search;

import rallemex.dorvefen.ux.UxActionContinuationKind;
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
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SearchSuggestions query.
 */
public class UxSearchSuggestionsQueryMeta extends UxConsoleQueryMeta {

	public static final UxSearchSuggestionsQueryMeta SearchSuggestions = new UxSearchSuggestionsQueryMeta();

	private UxSearchSuggestionsQueryMeta() {
		super(UxConsoleConstants.QueryName.SearchSuggestions);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Without a scope parameter, the console is searched.
		UxSearchScope scope = params.getEnumParameter(UxSearchScope.class, "scope", UxSearchScope.console);
		// The search text is the field the user types. The scope comes from the action URL.
		String search = params.getStringParameter("search");
		return new UxSearchSuggestionsQuery(this, params.getRequestId(), scope, search);
	}

	/**
	 * The search box of the header; the scope tells which application is searched.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxSearchScope scope) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The scope is fixed in the URL when the action is built, so each search box keeps its own
		// application. Only the search text is sent as a field.
		return new UxActionBuilder(context, SearchSuggestions)
				.withUrl(SearchSuggestions.createQueryUrl().addParam("scope", scope.name()))
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "search", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
				.build();
	}
}
