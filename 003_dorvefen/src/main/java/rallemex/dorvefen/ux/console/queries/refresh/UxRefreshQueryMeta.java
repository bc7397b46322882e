package rallemex.dorvefen.ux.console.queries.refresh;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the refresh of the current page: the client runs the page query again.
 */
public class UxRefreshQueryMeta extends UxConsoleQueryMeta {

	public static final UxRefreshQueryMeta Refresh = new UxRefreshQueryMeta();

	private UxRefreshQueryMeta() {
		super(UxConsoleConstants.QueryName.Refresh);
	}

	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		// The action has no parameters; it answers with a result.
		return new UxActionBuilder(context, Refresh)
				.withContinuation(UxActionContinuationKind.RESULT)
				.build();
	}
}
