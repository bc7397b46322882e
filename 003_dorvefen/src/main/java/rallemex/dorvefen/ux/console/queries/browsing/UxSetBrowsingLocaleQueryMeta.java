package rallemex.dorvefen.ux.console.queries.browsing;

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
 * Meta of the change of the locale the user browses with.
 */
public class UxSetBrowsingLocaleQueryMeta extends UxConsoleQueryMeta {

	/**
	 * This is the single instance, because the constructor is private. The action builder below
	 * uses it.
	 */
	public static final UxSetBrowsingLocaleQueryMeta SetBrowsingLocale = new UxSetBrowsingLocaleQueryMeta();

	private UxSetBrowsingLocaleQueryMeta() {
		super(UxConsoleConstants.QueryName.SetBrowsingLocale);
	}

	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The locale field is prefilled with the user's current locale as Locale.toString() gives
		// it, e.g. "fr_CH", not the language tag "fr-CH". The action answers with a result.
		return new UxActionBuilder(context, SetBrowsingLocale)
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "locale", new UxFieldMeta(UxFieldTypes.LOCALE(babylon), true, false, true), new UxFieldValue(babylon.getLocale().toString())))
				.build();
	}
}
