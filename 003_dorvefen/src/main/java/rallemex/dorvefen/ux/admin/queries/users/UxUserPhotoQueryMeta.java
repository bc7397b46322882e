/*
 * Single shared meta for the user-photo admin query. It reads the "name" request parameter into a
 * UxUserPhotoQuery, and it builds query URLs that carry a user name and a revision.
 */
package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

public class UxUserPhotoQueryMeta extends UxAdminQueryMeta {

	/**
	 * The constructor is private, so this instance is the only one.
	 */
	public static final UxUserPhotoQueryMeta UserPhoto = new UxUserPhotoQueryMeta();

	private UxUserPhotoQueryMeta() {
		super(UxConsoleConstants.QueryName.UserPhoto);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) {
		String userName = params.getStringParameter("name");

		return new UxUserPhotoQuery(this, params.getRequestId(), userName);
	}

	/**
	 * The "name" key must match the parameter that parseQuery reads back.
	 */
	public UxUrl createQueryUrl(String userName, String revision) {
		return createQueryUrl()
				.addParam("name", userName)
				.addParam("revision", revision);
	}

}
