package rallemex.dorvefen.ux.console.queries.profile;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DeleteUserProfilePhoto query.
 */
public class UxDeleteUserProfilePhotoQueryMeta extends UxConsoleQueryMeta {

	public static final UxDeleteUserProfilePhotoQueryMeta DeleteUserProfilePhoto = new UxDeleteUserProfilePhotoQueryMeta();

	private UxDeleteUserProfilePhotoQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteUserProfilePhoto);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxDeleteUserProfilePhotoQuery(this, params.getRequestId());
	}

	/**
	 * The user must confirm through an ok/cancel prompt, whose caption is the translated key
	 * "DeleteUserProfilePhoto.okCancel".
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		UxBabylonService babylon = context.getUxBabylonService();
		return new UxActionBuilder(context, DeleteUserProfilePhoto)
				.withOkCancel(babylon.translateActionCaption("DeleteUserProfilePhoto.okCancel"))
				.build();
	}
}
