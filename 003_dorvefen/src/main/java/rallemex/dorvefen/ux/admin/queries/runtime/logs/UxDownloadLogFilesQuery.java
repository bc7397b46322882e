package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.embedded.DorveFenEngineHelper;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxDirectoryFiles;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends all the log files of the server as one zip attachment.
 */
public class UxDownloadLogFilesQuery extends UxAdminQuery {

  protected UxDownloadLogFilesQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    File directory = new File(DorveFenEngineHelper.getLogDirectoryValue());
    // The list is taken when the query runs, before the zip callback writes anything, so only
    // these files go into the zip.
    List<File> files = UxDirectoryFiles.list(directory);
    return new UxAttachmentExReply("logs.zip", "application/zip", out -> {
      // the zip is finished but the response stream is left open for the reply to close
      ZipOutputStream zip = new ZipOutputStream(out);
      for (File file : files) {
        // Entries are named by file name only, so the zip holds no directory paths.
        zip.putNextEntry(new ZipEntry(file.getName()));
        // Files.copy does not close the target stream, so the next entry can follow on the same
        // zip.
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
      }
      zip.finish();
    });
  }
}
