package rallemex.dorvefen.ux.console.queries.profile;

import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveUserProfile query.
 */
public class UxSaveUserProfileQueryMeta extends UxConsoleQueryMeta {

	public static final UxSaveUserProfileQueryMeta SaveUserProfile = new UxSaveUserProfileQueryMeta();

	private UxSaveUserProfileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveUserProfile);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// This may be null; the query, not the parser, turns that into PARAM_MISSING.
		UxModel model = params.getModelParameter("model");
		return new UxSaveUserProfileQuery(this, params.getRequestId(), model);
	}
}
