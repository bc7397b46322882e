package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.IOException;
import java.io.PrintStream;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the edited content of an existing schema file (relative to the schemas directory); the
 * schema takes it at its next load.
 */
public class UxSaveSchemaFileQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaFile;
  private final String content;

  protected UxSaveSchemaFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaFile, String content) {
    super(meta, requestId);
    this.schemaFile = schemaFile;
    this.content = content;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapFile file = schemaFile != null ? queryContext.createSchemaFactoryFile(false, schemaFile) : null;
    // A null parameter and a file that cannot be created both answer FILE_NOT_FOUND, with "null"
    // shown for a null name.
    if (file == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(schemaFile)));
    }
    // try-with-resources closes the stream on every path, including the IOException thrown inside.
    try (PrintStream out = file.createPrintStream()) {
      out.print(content);
      // PrintStream never throws on write. checkError flushes and reports the error state, which
      // is turned into an IOException so it shares the error path below.
      if (out.checkError()) {
        throw new IOException("write error on schema file [" + schemaFile + "]");
      }
    } catch (IOException ex) {
      // Logged with the stack trace, then answered as FILE_IO_ERROR with the message.
      OlapLoggers.UX_REQUEST.error("[UX] save schema file [" + schemaFile + "] error", ex);
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    // Reached only when checkError reported no error and the stream has been closed.
    OlapLoggers.UX_REQUEST.info("[UX] schema file [" + schemaFile + "] saved by [" + queryContext.getUserName() + "]");
    return UxReply.actionSuccess();
  }
}
