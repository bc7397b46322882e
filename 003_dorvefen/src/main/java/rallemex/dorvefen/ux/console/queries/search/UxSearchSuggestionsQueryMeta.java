package rallemex.dorvefen.ux.console.queries.search;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SearchSuggestions query.
 */
public class UxSearchSuggestionsQueryMeta extends UxConsoleQueryMeta {

	public static final UxSearchSuggestionsQueryMeta SearchSuggestions = new UxSearchSuggestionsQueryMeta();

	private UxSearchSuggestionsQueryMeta() {
		super(UxConsoleConstants.QueryName.SearchSuggestions);
	}

	/**
	 * The search box of the header; the scope tells which application is searched.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxSearchScope scope) {
		UxBabylonService babylon = context.getUxBabylonService();
		return new UxActionBuilder(context, SearchSuggestions)
				.withUrl(SearchSuggestions.createQueryUrl().addParam("scope", scope.name()))
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "search", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
				.build();
	}
}
