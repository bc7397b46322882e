package rallemex.dorvefen.ux.admin.queries.runtime.audit;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxDirectoryFiles;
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
 * The content of an audit file of the server (tenant), with the action downloading it.
 */
public class UxAuditFileQuery extends UxAdminQuery {

  @Nullable
  private final String name;

  protected UxAuditFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String name) {
    super(meta, requestId);
    this.name = name;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    File directory = queryContext.getResolvedDirectories().getAuditDirectory();
    File file;
    String content;
    try {
      // The name is looked up in the audit directory. A failed lookup and a failed read both give
      // FILE_IO_ERROR with the exception message.
      file = UxDirectoryFiles.find(directory, name);
      if (file == null) {
        // String.valueOf keeps the error text defined when no name was given, showing null.
        return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(name)));
      }
      // The whole file is read into memory as UTF-8 text.
      content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    // The download URL uses the name of the file found, not the name that was asked for.
    UxAction download = new UxActionBuilder(queryContext, UxDownloadAuditFileQueryMeta.DownloadAuditFile)
        .withUrl(UxDownloadAuditFileQueryMeta.DownloadAuditFile.createQueryUrl().addParam("name", file.getName()))
        .build();
    return UxReply.success(new FileContent(file.getName(), content, download));
  }

  /**
   * These fields have no readers in this code; they make up the payload sent back.
   */
  @SuppressWarnings("unused")
  static class FileContent extends UxReplyPayload {
    private final String name;
    private final String content;
    @Nullable
    private final UxAction download;

    FileContent(String name, String content, @Nullable UxAction download) {
      this.name = name;
      this.content = content;
      this.download = download;
    }
  }
}
