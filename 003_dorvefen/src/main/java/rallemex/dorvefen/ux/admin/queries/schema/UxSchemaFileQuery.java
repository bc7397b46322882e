package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * The content of a schema file (relative to the schemas directory) to edit, with the action
 * saving it.
 */
public class UxSchemaFileQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaFile;

  protected UxSchemaFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaFile) {
    super(meta, requestId);
    this.schemaFile = schemaFile;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A null schemaFile skips the lookup and takes the same FILE_NOT_FOUND path as a file that
    // cannot be resolved; String.valueOf then reports it as "null".
    OlapFile file = schemaFile != null ? queryContext.createSchemaFactoryFile(false, schemaFile) : null;
    if (file == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(schemaFile)));
    }
    String content;
    // The whole file is read into memory and decoded as UTF-8. The stream is closed even when
    // reading fails, and a read failure becomes FILE_IO_ERROR carrying the exception message.
    try (InputStream in = file.createInputStream()) {
      content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    // The save action targets SaveSchemaFile with the same schemaFile parameter, so saving writes
    // back to the file that was just read.
    UxAction save = new UxActionBuilder(queryContext, UxSaveSchemaFileQueryMeta.SaveSchemaFile)
        .withUrl(UxSaveSchemaFileQueryMeta.SaveSchemaFile.createQueryUrl().addParam("schemaFile", schemaFile))
        .build();
    return UxReply.success(new FileContent(schemaFile, content, save));
  }

  /**
   * These fields are never read in this code; they only make up the reply payload.
   */
  @SuppressWarnings("unused")
  static class FileContent extends UxReplyPayload {
    private final String schemaFile;
    private final String content;
    @Nullable
    private final UxAction save;

    FileContent(String schemaFile, String content, @Nullable UxAction save) {
      this.schemaFile = schemaFile;
      this.content = content;
      this.save = save;
    }
  }
}
