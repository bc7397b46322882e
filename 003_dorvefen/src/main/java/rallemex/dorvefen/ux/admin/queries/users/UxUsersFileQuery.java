package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.Nullable;

/**
 * The users file as text to edit, with the revision of the users and the action saving it.
 */
public class UxUsersFileQuery extends UxAbstractUserQuery {

	protected UxUsersFileQuery(UxQueryMeta meta, OlapRequestId requestId) {
		super(meta, requestId);
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		// The revision number of the service is sent along with the file text.
		int revNumber = queryContext.getAuthenticationService().getRevisionNumber();
		File file = new File(queryContext.getResolvedDirectories().getUsersDirectory(), UxUsersHelper.USERS_FILE_NAME);
		String content;
		try {
			// A missing users file is shown as empty text, not as an error. A read failure is
			// answered with FILE_IO_ERROR.
			content = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
		} catch (IOException ex) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
		}
		// The save action goes with the content so the client can send the edited text back to
		// SaveUsersFile.
		UxAction save = new UxActionBuilder(queryContext, UxSaveUsersFileQueryMeta.SaveUsersFile).build();
		return UxReply.success(new FileContent(file.getName(), revNumber, content, save));
	}

	@Override
	protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
		reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.UsersFile));
	}

	/**
	 * These fields have no getters and are only read when the payload is written out, hence the
	 * suppressed warning.
	 */
	@SuppressWarnings("unused")
	static class FileContent extends UxReplyPayload {
		private final String fileName;
		private final int revNumber;
		private final String content;
		@Nullable
		private final UxAction save;

		FileContent(String fileName, int revNumber, String content, @Nullable UxAction save) {
			this.fileName = fileName;
			this.revNumber = revNumber;
			this.content = content;
			this.save = save;
		}
	}
}
