/*
 * Reads a BigQuery table through the Storage read API in Arrow format. doInit creates a read
 * client with the connection's credentials, builds a read session limited to the selected columns
 * and to row restrictions, opens one server stream per session stream and wraps them in an
 * OlapBuilderGoogleBigQueryStorageStreams. doNextRow pulls rows from that wrapper until it returns
 * null or maxRowCount is reached. done closes the streams, then the client, then calls super.done.
 * If opening streams fails part way, the streams already opened are cancelled before the error is
 * rethrown.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.api.gax.rpc.ServerStream;
import com.google.api.gax.rpc.ServerStreamingCallable;
import com.google.auth.Credentials;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.BigQueryReadSettings;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;
import rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderGoogleBigQueryStorageDataTableRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderGoogleBigqueryDataTable, OlapBuilderGoogleBigqueryConnection> {
  /**
   * Dotted project.dataset.table name used in log messages and in the incremental restriction; it
   * stays null until doInit runs, so done falls back to the table name.
   */
  @Nullable
  private String tableNameQ;
  @Nullable
  private BigQueryReadClient client;
  @Nullable
  private OlapBuilderGoogleBigQueryStorageStreams streams;
  /**
   * Rows returned so far, checked against maxRowCount.
   */
  private int rowsCount;

  public OlapBuilderGoogleBigQueryStorageDataTableRowReader(OlapBuilderContext context,
                                                            OlapBuilderConnectionPool connectionPool,
                                                            int maxRowCount,
                                                            OlapBuilderGoogleBigqueryDataTable table) {
    super(context, connectionPool, maxRowCount, table, table.getName());
  }

  @Override
  public void doInit() {
    initConnection();

    OlapBuilderGoogleBigqueryDataSource ds = (OlapBuilderGoogleBigqueryDataSource) table.getDataSource();
    // The session parent comes from the data source's credentials project, which can differ from
    // the table's own project taken from apiTableId.
    String parentProjectId = ds.getCredentialsProjectId();

    TableId apiTableId = table.getApiTableId(this.connection);
    String dsProjectId = apiTableId.getProject();
    String dataSetId   = apiTableId.getDataset();
    String tableId     = apiTableId.getTable();
    this.tableNameQ = dsProjectId + "." + dataSetId + "." + tableId;

    OlapLoggers.BUILDER_GOOGLE.debug("[big-query-storage] init session for table [" + this.tableNameQ + "]");

    String parent = String.format("projects/%s", parentProjectId);
    String srcTable = apiTableId.getIAMResourceName();

    Credentials credentials = this.connection.getCredentials();

    try {
      BigQueryReadSettings.Builder settings = BigQueryReadSettings.newBuilder().
        setCredentialsProvider(() -> credentials);
      // The shared connection helper sets the endpoint on the settings before they are built.
      OlapBuilderGoogleApiConnection.setRootUrlEndpoint(settings);

      this.client = BigQueryReadClient.create(settings.build());

      List<IOlapBuilderDataColumnDef> columns = table.getSelectedColumns();

      ReadSession.TableReadOptions.Builder optionsBuilder = ReadSession.TableReadOptions.newBuilder();
      for (IOlapBuilderDataColumnDef column : columns) {
        // Only the selected columns are requested from the server.
        optionsBuilder.addSelectedFields(column.getName());
      }

      List<String> restrictions = table.getRestrictionList();
      if (restrictions != null) {
        for (String restriction : restrictions) {
          // Restrictions from the list are combined with AND, so every restriction takes effect.
          String current = optionsBuilder.getRowRestriction();
          // For example, the list "a > 1", "b = 2" gives "(a > 1) AND (b = 2)"; an unset protobuf
          // restriction reads as an empty string, so the first entry is used as is.
          optionsBuilder.setRowRestriction(current.isEmpty() ? restriction : "(" + current + ") AND (" + restriction + ")");
        }
      }

      Comparable incrLoadMarker = context.getIncrementalLoadMarker(this.table);
      if (incrLoadMarker != null) {
        String restriction = table.setupIncrLoadRestriction(this.tableNameQ, incrLoadMarker);
        // When an incremental marker is present, its restriction is combined with AND after any
        // restriction from the list.
        String current = optionsBuilder.getRowRestriction();
        // Continuing the example, a marker restriction "c > 5" gives "((a > 1) AND (b = 2)) AND (c
        // > 5)".
        optionsBuilder.setRowRestriction(current.isEmpty() ? restriction : "(" + current + ") AND (" + restriction + ")");
        OlapLoggers.BUILDER_GOOGLE_BQS.debug(String.format("[big-query-storage] table [%s] incr. load restriction [%s]", this.tableNameQ, restriction));
      }

      ReadSession.Builder sessionBuilder = ReadSession.newBuilder().
        setTable(srcTable).
          setDataFormat(DataFormat.ARROW).
            setReadOptions(optionsBuilder);

      CreateReadSessionRequest.Builder builder = CreateReadSessionRequest.newBuilder().
        setParent(parent).
          setReadSession(sessionBuilder);

      // With -1 (no row cap), the stream count is left for the server to choose.
      if (this.maxRowCount != -1) {
        // limited read: a single stream is requested
        builder.setMaxStreamCount(1);
      }

      ReadSession session = this.client.createReadSession(builder.build());

      int streamCount = session.getStreamsCount();
      OlapLoggers.BUILDER_GOOGLE.debug("[big-query-storage] table [" + this.tableNameQ + "] session stream count:" + streamCount);

      // one server stream per read stream of the session

      @SuppressWarnings("unchecked")
      ServerStream<ReadRowsResponse>[] streams = new com.google.api.gax.rpc.ServerStream[streamCount];

      try {
        for (int streamIndex = 0; streamIndex < streams.length; streamIndex++) {
          String streamName = session.getStreams(streamIndex).getName();

          ReadRowsRequest readRowsRequest = ReadRowsRequest.newBuilder().
            setReadStream(streamName).
              build();

          ServerStreamingCallable<ReadRowsRequest, ReadRowsResponse> callable = client.readRowsCallable();
          // Each call opens a server stream for one read stream, and the stream is recorded at
          // once so that a later failure can cancel it.
          ServerStream<ReadRowsResponse> stream = callable.call(readRowsRequest);

          streams[streamIndex] = stream;
        }

        this.streams = new OlapBuilderGoogleBigQueryStorageStreams(this.tableNameQ, session.getArrowSchema(), streams);

      } catch (RuntimeException ex) {
        // Slots after the failing index are still null and are skipped by
        // cancelCreatedStreamsSilently; the original exception is rethrown afterwards.
        OlapLoggers.BUILDER_GOOGLE_BQS.error("[big-query-storage] table [" + this.tableNameQ + "] error (cancelling created streams)", ex);

        cancelCreatedStreamsSilently(streams);
        throw ex;
      }

    } catch (IOException ex) {
      // IOException from creating the client becomes an IO_ERROR wrapping the cause.
      throw new OlapBuilderErrorException(ex, OlapGoogleApiError.IO_ERROR, new Serializable[]{ex.getLocalizedMessage()});
    }
  }

  private void cancelCreatedStreamsSilently(ServerStream<ReadRowsResponse>[] streams) {
    for (int ii = 0; ii < streams.length; ii++) {
      ServerStream<ReadRowsResponse> stream = streams[ii];
      if (stream != null) {

        try {
          // Each cancel has its own try, so one failing stream is logged and the remaining ones
          // are still cancelled.
          stream.cancel();

        } catch (RuntimeException ex) {
          OlapLoggers.BUILDER_GOOGLE_BQS.error("[big-query-storage] table [" + this.tableNameQ + "] error while cancelling the created stream[" + ii + "]", ex);
        }
      }
    }
  }

  @Override
  public boolean isRowSafe() {
    return false;
  }

  @Override
  public IOlapBuilderTableRow doNextRow() {
    // -1 disables the cap; otherwise reading stops once rowsCount reaches maxRowCount.
    if (this.maxRowCount != -1 && this.rowsCount >= this.maxRowCount) {
      return null;
    }

    // streams stays null when doInit did not finish and is set to null once done closes it; both
    // cases read as end of data.
    if (this.streams == null) {
      return null;
    }

    try {
      // A null row from the wrapper ends the read without counting a row.
      IOlapBuilderTableRow row = this.streams.nextRow();
      if (row == null) {
        return null;
      }

      this.rowsCount++;
      return row;

    } catch (IOException ex) {
      throw new OlapBuilderErrorException(ex, OlapGoogleApiError.IO_ERROR, new Serializable[]{ex.getLocalizedMessage()});
    }
  }

  @Override
  public void done() {
    OlapLoggers.BUILDER_GOOGLE.debug("[big-query-storage] closing table row reader [" + (this.tableNameQ != null ? this.tableNameQ : this.table.getName()) + "]");

    // Streams are closed before the client that created them, and each field is cleared only if
    // its close succeeds; close failures are logged rather than thrown, so super.done still runs.
    if (this.streams != null) {
      try {
        this.streams.close();
        this.streams = null;

      } catch (RuntimeException ex) {
        OlapLoggers.BUILDER_GOOGLE_BQS.info("[big-query-storage] could not close the streams", ex);
      }
    }

    if (this.client != null) {
      try {
        this.client.close();
        this.client = null;

      } catch (RuntimeException ex) {
        OlapLoggers.BUILDER_GOOGLE_BQS.info("[big-query-storage] could not close the client", ex);
      }
    }

    super.done();
  }
}
