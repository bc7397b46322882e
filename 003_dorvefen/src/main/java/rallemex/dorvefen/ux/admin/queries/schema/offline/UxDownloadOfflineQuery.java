package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.component.schemas.OlapSnapshotFile;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Sends an offline snapshot (the files of its directory) as one zip attachment.
 */
public class UxDownloadOfflineQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String offlineSnapshot;

  protected UxDownloadOfflineQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String offlineSnapshot) {
    super(meta, requestId);
    this.offlineSnapshot = offlineSnapshot;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapSnapshotFile snapshot = UxOfflineSnapshots.lookup(queryContext, offlineSnapshot);
    if (snapshot == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(offlineSnapshot)));
    }
    Path root = snapshot.getDirectory().toPath();
    // The directory is walked only when this callback writes into the response stream, not when
    // the query executes.
    return new UxAttachmentExReply(snapshot.getName() + ".zip", "application/zip", out -> {
      List<Path> files;
      // The paths are collected into a list so that the walk stream is closed before any writing
      // starts. Only regular files become entries, so empty directories do not appear in the zip.
      try (Stream<Path> paths = Files.walk(root)) {
        files = paths.filter(Files::isRegularFile).toList();
      }
      // the zip is finished but the response stream is left open for the reply to close
      ZipOutputStream zip = new ZipOutputStream(out);
      for (Path file : files) {
        // Entry names are relative to the snapshot directory and use '/' as zip requires. For
        // example, "cube\part1.dat" on Windows becomes "cube/part1.dat".
        zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
        Files.copy(file, zip);
        zip.closeEntry();
      }
      zip.finish();
    });
  }
}
