package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdSizeUtils;
import rallemex.dorvefen.olap.component.schemas.OlapSnapshotFile;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * One offline snapshot as a property/value table: name, directory, date, file count and size.
 */
public class UxOfflineInfoQuery extends UxAbstractSchemaQuery {

  /**
   * Null when the request carries no offlineSnapshot parameter; lookup then finds nothing.
   */
  @Nullable
  private final String offlineSnapshot;

  protected UxOfflineInfoQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String offlineSnapshot) {
    super(meta, requestId);
    this.offlineSnapshot = offlineSnapshot;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Lookup also returns null for a null, empty or path-like name, so every such case ends as
    // FILE_NOT_FOUND, not only an unknown snapshot.
    OlapSnapshotFile snapshot = UxOfflineSnapshots.lookup(queryContext, offlineSnapshot);
    if (snapshot == null) {
      // String.valueOf keeps the message building when no name was sent, printing "null".
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(offlineSnapshot)));
    }
    long count = 0;
    long size = 0;
    // Files.walk descends into subdirectories, so nested files count too. The try-with-resources
    // closes the stream and the directory handles it holds open.
    try (Stream<Path> paths = Files.walk(snapshot.getDirectory().toPath())) {
      // A plain loop over an Iterable view lets the checked IOException of Files.size reach the
      // catch below, which a lambda in forEach could not throw.
      for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
        count++;
        // Sum in bytes of regular files only; for example, three files of 10, 20 and 30 bytes give
        // count 3 and size 60.
        size += Files.size(path);
      }
    } catch (IOException | UncheckedIOException ex) {
      // UncheckedIOException is how the walk stream reports a directory it fails to read while
      // iterating; both end as FILE_IO_ERROR with the message.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");
    File directory = snapshot.getDirectory();
    List<UxTableRow> rows = new ArrayList<>();
    rows.add(UxTableRow.createAsPreValue("Name", snapshot.getName()));
    rows.add(UxTableRow.createAsPreValue("Directory", directory.getAbsolutePath()));
    // The snapshot timestamp is read as milliseconds since the epoch, as the Date constructor
    // takes it.
    rows.add(UxTableRow.createAsPreValue("Date", UxUtils.formatTimeServer(babylon, new Date(snapshot.getTimestamp()))));
    rows.add(UxTableRow.createAsPreValue("Files", String.valueOf(count)));
    rows.add(UxTableRow.createAsPreValue("Size", CdSizeUtils.formatEx(babylon.getLocale(), size)));
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(UxOfflineInfoQueryMeta.createUseCase(queryContext, offlineSnapshot));
  }
}
