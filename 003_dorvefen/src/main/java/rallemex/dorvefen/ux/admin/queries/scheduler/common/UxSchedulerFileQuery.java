package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.Nullable;

/**
 * The definition file of a scheduler (alerts, schema schedules) as text to edit, with the
 * revision it was read at and the action saving it.
 */
public class UxSchedulerFileQuery extends UxAbstractSchedulerQuery {

  private final DorveFenSchedulerKind kind;
  private final UxQueryMeta saveMeta;

  public UxSchedulerFileQuery(UxQueryMeta meta, OlapRequestId requestId, DorveFenSchedulerKind kind, UxQueryMeta saveMeta) {
    super(meta, requestId);
    this.kind = kind;
    this.saveMeta = saveMeta;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The revision is read before the file. The reply pairs it with the content, so the editor
    // knows which revision it edits.
    int revNumber = queryContext.getScheduler(kind).getCurrentRevNumber(queryContext.asRuntimeContext());
    // The file lies in the scheduler directory, under the name given by the kind.
    File file = new File(queryContext.getResolvedDirectories().getSchedulerDirectory(), kind.fileName());
    String content;
    try {
      // A missing file, or a path that is not a regular file, gives empty content rather than an
      // error, so editing can start from nothing.
      content = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
    } catch (IOException ex) {
      // A read failure answers FILE_IO_ERROR with the exception message. No revision or save
      // action is sent then.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    // Built from saveMeta so the client can send the edited text back.
    UxAction save = new UxActionBuilder(queryContext, saveMeta).build();
    return UxReply.success(new FileContent(kind.fileName(), revNumber, content, save));
  }

  /**
   * The fields are never read in Java code. They are the content of the reply payload.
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
