package rallemex.dorvefen.ux.console.queries.profile;

import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

/**
 * Meta of the SaveUserProfile query.
 */
public class UxSaveUserProfileQueryMeta extends UxConsoleQueryMeta {

	public static final UxSaveUserProfileQueryMeta SaveUserProfile = new UxSaveUserProfileQueryMeta();

	private UxSaveUserProfileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveUserProfile);
	}
}
