package rallemex.dorvefen.ux.console.queries.lix;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the RegisterLix query.
 */
public class UxRegisterLixQueryMeta extends UxConsoleQueryMeta {

	public static final UxRegisterLixQueryMeta RegisterLix = new UxRegisterLixQueryMeta();

	private UxRegisterLixQueryMeta() {
		super(UxConsoleConstants.QueryName.RegisterLix);
	}

	/**
	 * The action offered while the server runs without a licence (administrators only).
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		if (!context.isAdministrator()) {
			return null;
		}
		return new UxActionBuilder(context, RegisterLix)
				.withContinuation(UxActionContinuationKind.RESULT)
				.build();
	}
}
