package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;

import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

/**
 * Rows of the server streams of one read session, read one stream after the other; each response
 * holds an Arrow record batch decoded on demand.
 */
public class OlapBuilderGoogleBigQueryStorageStreams {
  private final String tableNameQ;
  private final ArrowSchema arrowSchema;
  private final ServerStream<ReadRowsResponse>[] streams;

  /**
   * Index of the stream being read; equal to the stream count once all are read or after close.
   */
  private int streamIndex;
  @Nullable
  private Iterator<ReadRowsResponse> responses;
  @Nullable
  private OlapBuilderGoogleBigQueryStorageArrowResponseDecoder decoder;

  public OlapBuilderGoogleBigQueryStorageStreams(String tableNameQ, ArrowSchema arrowSchema, ServerStream<ReadRowsResponse>[] streams) {
    this.tableNameQ = tableNameQ;
    this.arrowSchema = arrowSchema;
    this.streams = streams;
  }

  /**
   * @return the next row, null once every stream is exhausted
   */
  @Nullable
  public IOlapBuilderTableRow nextRow() throws IOException {
    // Each pass returns a row, opens the next stream, takes one response or moves to the next
    // stream.
    while (true) {
      if (this.decoder != null) {
        IOlapBuilderTableRow row = this.decoder.nextRow();
        if (row != null) {
          return row;
        }
        // the batch is consumed: its Arrow memory is released before the next one is decoded
        this.decoder.close();
        this.decoder = null;
      }

      if (this.responses == null) {
        if (this.streamIndex >= this.streams.length) {
          // Null again on every later call.
          return null;
        }
        OlapLoggers.BUILDER_GOOGLE_BQS.debug("[big-query-storage] table [" + this.tableNameQ + "] reading stream[" + this.streamIndex + "]");
        this.responses = this.streams[this.streamIndex].iterator();
      }

      if (this.responses.hasNext()) {
        ReadRowsResponse response = this.responses.next();
        // Responses with no Arrow record batch are skipped.
        if (response.hasArrowRecordBatch()) {
          this.decoder = new OlapBuilderGoogleBigQueryStorageArrowResponseDecoder(this.arrowSchema, response.getArrowRecordBatch());
        }
      } else {
        this.responses = null;
        // A stream is left only once its responses are exhausted.
        this.streamIndex++;
      }
    }
  }

  /**
   * Releases the current batch and cancels the streams not read to their end.
   */
  public void close() {
    if (this.decoder != null) {
      this.decoder.close();
      this.decoder = null;
    }
    // Streams before streamIndex were read to their end; the current one may be partly read and is
    // cancelled too.
    for (int ii = this.streamIndex; ii < this.streams.length; ii++) {
      try {
        this.streams[ii].cancel();
      } catch (RuntimeException ex) {
        // A failed cancel is logged and the remaining streams are still cancelled.
        OlapLoggers.BUILDER_GOOGLE_BQS.info("[big-query-storage] table [" + this.tableNameQ + "] could not cancel the stream[" + ii + "]", ex);
      }
    }
    this.responses = null;
    // With no decoder, no responses and the index at the end, nextRow returns null after close.
    this.streamIndex = this.streams.length;
  }
}
