package rallemex.dorvefen.ux.console.queries.lix;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.info.OlapLixVerifier;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleQuery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers a licence: its content is written to a file handed to the licence verifier (with a
 * handler that never exits the process); a refused licence is dropped and answers the refusal of
 * the verifier. It runs while the licence is missing (it is the action offered by the missing
 * licence reply).
 */
public class UxRegisterLixQuery extends UxConsoleQuery {

  private final String lix;

  protected UxRegisterLixQuery(UxQueryMeta meta, OlapRequestId requestId, String lix) {
    super(meta, requestId);
    this.lix = lix;
  }

  @Override
  protected boolean isAcceptedForMissing() {
    return true;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The file name is fixed, so each registration overwrites the file of the previous one in the
    // tmp directory.
    File file = new File(queryContext.getResolvedDirectories().getTmpDirectory(), OlapLixContent.NAME);
    try {
      // writeString with no options creates the file or truncates an existing one.
      Files.writeString(file.toPath(), lix, StandardCharsets.UTF_8);
      // The refusal is captured in a holder because the anonymous handler below can only write to
      // an effectively final variable.
      AtomicReference<Throwable> refusal = new AtomicReference<>();
      // The overridden handle only records the error and ignores exitCode, so a refused licence
      // returns here instead of ending the process.
      OlapLixContent content = OlapLixVerifier.verify(new CdFatalErrorHandler(false) {
        @Override
        public void handle(Throwable error, int exitCode) {
          refusal.set(error);
        }
      }, file, true);
      // A null content means the licence was refused. The file is deleted so a refused licence is
      // not left behind. The reply carries the verifier's message, or the file name when the
      // handler was never called.
      if (content == null) {
        Files.deleteIfExists(file.toPath());
        return UxReply.error(refusal.get() != null ? refusal.get().getMessage() : file.getName());
      }
      // The file is kept, and the engine is handed both the file and its verified content.
      queryContext.getApplicationContext().getEngine().onLixChange(file, content);
      return UxReply.actionSuccess();
    } catch (IOException ex) {
      OlapLoggers.UX_REQUEST.error("[UX] licence registration error", ex);
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
  }
}
