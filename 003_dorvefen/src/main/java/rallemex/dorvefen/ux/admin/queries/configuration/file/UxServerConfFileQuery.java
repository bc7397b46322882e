package rallemex.dorvefen.ux.admin.queries.configuration.file;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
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
 * The content of a configuration file of the server: the server configuration (XML) or the
 * notifications configuration beside it.
 */
public class UxServerConfFileQuery extends UxAdminQuery {

  private final UxServerConfFileType type;

  protected UxServerConfFileQuery(UxQueryMeta meta, OlapRequestId requestId, UxServerConfFileType type) {
    super(meta, requestId);
    this.type = type;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    File file = lookupFile(queryContext, type);
    // Unknown, a server without an XML file, or a missing or non-regular file all answer
    // FILE_NOT_FOUND.
    if (file == null || !file.isFile()) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, file != null ? file.getPath() : type.name()));
    }
    String content;
    try {
      // The whole file is read as UTF-8; a malformed byte sequence is an IOException and gives
      // FILE_IO_ERROR.
      content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    // The absolute path is sent, not the path as configured.
    return UxReply.success(new FileContent(file.getAbsolutePath(), content));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // A switch expression over the enum: adding a constant fails to compile until it is mapped
    // here.
    reply.withUseCase(queryContext.getUseCase(switch (type) {
      case Conf -> UxAdminUseCaseName.ServerConfFile;
      case ConfNotifs -> UxAdminUseCaseName.ServerConfNotifsFile;
      case Unknown -> UxAdminUseCaseName.ServerConfFileUnknown;
    }));
  }

  /**
   * The notifications configuration is named after the server configuration (dorveFen.xml gives
   * dorveFen-notification.xml in the same directory). Null when unknown or when the server was
   * not set up from a file.
   */
  @Nullable
  static File lookupFile(UxQueryContext queryContext, UxServerConfFileType type) {
    File xml = queryContext.getApplicationContext().getConfiguration().getXmlFile();
    if (xml == null) {
      return null;
    }
    return switch (type) {
      case Conf -> xml;
      case ConfNotifs -> {
        String name = xml.getName();
        // The ".xml" test is case-sensitive: "server.XML" or "server.conf" falls back to
        // dorveFen-notification.xml. A bare name has a null parent, so the path resolves against
        // the working directory.
        yield new File(xml.getParentFile(), name.endsWith(".xml")
            ? name.substring(0, name.length() - 4) + "-notification.xml" : "dorveFen-notification.xml");
      }
      // No file is looked up for Unknown.
      case Unknown -> null;
    };
  }

  @SuppressWarnings("unused")
  static class FileContent extends UxReplyPayload {
    private final String fileName;
    private final String content;

    FileContent(String fileName, String content) {
      this.fileName = fileName;
      this.content = content;
    }
  }
}
