package rallemex.dorvefen.ux.admin.queries.runtime.request;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the EditRequestMdx query.
 */
public class UxEditRequestMdxQueryMeta extends UxRuntimeQueryMeta {

	public static final UxEditRequestMdxQueryMeta EditRequestMdx = new UxEditRequestMdxQueryMeta();

	private UxEditRequestMdxQueryMeta() {
		super(UxConsoleConstants.QueryName.EditRequestMdx);
	}
}
