package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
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
 * The roles file of the server (tenant) as text to edit, with the action saving it.
 */
public class UxRolesFileQuery extends UxAdminQuery {

  protected UxRolesFileQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The path comes from UxRolesHelper, so reading and saving target the same file.
    File file = UxRolesHelper.getRolesFile(queryContext);
    String content;
    try {
      // A missing file, or a directory of that name, reads as empty text, so the editor opens
      // blank instead of failing. UTF-8 matches the write in UxRolesHelper.
      content = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
    } catch (IOException ex) {
      // Read failures are passed back with the exception's message.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    // The save action is built with no fields; the edited text is not prefilled here.
    UxAction save = new UxActionBuilder(queryContext, UxSaveRolesFileQueryMeta.SaveRolesFile).build();
    return UxReply.success(new FileContent(file.getName(), content, save));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.RolesFile));
  }

  @SuppressWarnings("unused")
  static class FileContent extends UxReplyPayload {
    private final String fileName;
    private final String content;
    @Nullable
    private final UxAction save;

    FileContent(String fileName, String content, @Nullable UxAction save) {
      this.fileName = fileName;
      this.content = content;
      this.save = save;
    }
  }
}
