package rallemex.dorvefen.ux.console.queries.lix;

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
 * Meta of the RegisterLix query.
 */
public class UxRegisterLixQueryMeta extends UxConsoleQueryMeta {

	public static final UxRegisterLixQueryMeta RegisterLix = new UxRegisterLixQueryMeta();

	private UxRegisterLixQueryMeta() {
		super(UxConsoleConstants.QueryName.RegisterLix);
	}

	/**
	 * lix: the content of the licence file to register.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The licence text is passed on unchanged. Only the verifier in the query judges its
		// content.
		String lix = params.getExistingStringParameter("lix");
		return new UxRegisterLixQuery(this, params.getRequestId(), lix);
	}

	/**
	 * The action offered while the server runs without a licence (administrators only).
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		// Non-administrators get no action, so the missing-licence reply carries a null register
		// for them.
		if (!context.isAdministrator()) {
			return null;
		}
		// No parameter is declared on the action; it answers with a result.
		return new UxActionBuilder(context, RegisterLix)
				.withContinuation(UxActionContinuationKind.RESULT)
				.build();
	}
}
