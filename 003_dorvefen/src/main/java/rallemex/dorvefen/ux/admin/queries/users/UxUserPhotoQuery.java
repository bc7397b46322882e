package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * The photo of a user, sent as an image attachment (a blank image when the user has none).
 */
public class UxUserPhotoQuery extends UxAdminQuery {

	@Nullable
	private final String userName;

	public UxUserPhotoQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String userName) {
		super(meta, requestId);
		this.userName = userName;
	}

	@Override
	protected UxReply executeQuery(UxQueryContext queryContext) {
		OlapPrincipalPhoto photo = null;
		// A null or empty name skips the lookup, and the blank photo is sent.
		if (CdStringUtils.isNotEmpty(userName)) {
			IOlapAuthenticationService service = queryContext.getAuthenticationService();
			photo = service.getUserPhoto(userName);
		}
		// Also when the service has no photo for that user, so the client always receives an
		// image.
		if (photo == null) {
			photo = OlapPrincipalPhoto.BLANK;
		}
		UxFileWrapper wrapper = UxFileWrapper.forBinary("photo", photo.getContent(), photo.getContentType());
		return new UxAttachmentReply(wrapper, null);
	}
}
