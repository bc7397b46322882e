package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadPartitionsParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadTablePartitionsParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadPartitionsHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.admin.queries.schema.lifecycle.UxSchemaLifeCycleReplyPayload;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Loads partitions of the tables of a loaded schema (data source and partition values given by the
 * request).
 */
public class UxLoadPartitionsQuery extends UxAbstractSchemaQuery {

  /**
   * Null means no timeout: the query is then not monitored and the request properties stay
   * untouched.
   */
  @Nullable
  private final Integer timeoutS;
  private final String schemaName;
  private final String dataSourceName;
  private final List<OlapEngineLoadTablePartitionsParams> partitions;
  private final int waitS;
  private final int cancelS;
  private final boolean continueBackupOnError;

  protected UxLoadPartitionsQuery(UxQueryMeta meta, OlapRequestId requestId,
                                  @Nullable Integer timeoutS,
                                  String schemaName, String dataSourceName,
                                  List<OlapEngineLoadTablePartitionsParams> partitions,
                                  int waitS, int cancelS,
                                  boolean continueBackupOnError) {
    super(meta, requestId);
    this.timeoutS = timeoutS;
    this.schemaName = schemaName;
    this.dataSourceName = dataSourceName;
    this.partitions = partitions;
    this.waitS = waitS;
    this.cancelS = cancelS;
    this.continueBackupOnError = continueBackupOnError;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  /**
   * Runs as a schema life-cycle operation, named by the schema it acts on.
   */
  @Override
  public boolean isSchemaLifeCycle() {
    return true;
  }

  @Override
  public String getSchemaLifeCycleName() {
    return schemaName;
  }

  @Override
  public boolean isLoadPartitions() {
    return true;
  }

  @Override
  public boolean isMonitoredForTimeout() {
    // Timeout monitoring applies only when the request gave a timeout.
    return timeoutS != null;
  }

  @Override
  public void setupMdxRequestProperties(OlapEngineRequestContext requestContext) {
    if (timeoutS != null) {
      // Only the timeout is set here; the other properties are passed as false or null.
      requestContext.setupMdxRequestProperties(false, null, false, null, null, timeoutS, null);
    }
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // waitS and cancelS pass through unchanged, including the -1 defaults a meta may give for
    // absent values.
    OlapEngineLoadPartitionsParams params = new OlapEngineLoadPartitionsParams(
        "LOAD PARTITIONS", schemaName, dataSourceName, partitions, waitS, cancelS, continueBackupOnError);

    OlapLoadPartitionsHelper helper = new OlapLoadPartitionsHelper(queryContext.getOlapEngineRequestContext());
    OlapSchemaLifeCycleStatus status = helper.loadPartitions(params);

    // The outcome is returned as a life-cycle status payload in a success reply.
    return UxReply.success(new UxSchemaLifeCycleReplyPayload(status));
  }
}
