/*
 * Runs a list of GVI queries one after another within one request and collects their responses
 * into one batch response. Each sub-query is paired by position with its own HTTP parameters and
 * given a new request id tracked as a child of the batch's id. It is wrapped in its own request
 * and context sharing the batch's session, then passed to the application's GVI request processor.
 * A runtime failure in any sub-query ends the batch with a single error instead of partial
 * results.
 */
package rallemex.dorvefen.server.gvi.request.getmembers;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestTracker;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviRequestBatchResponse;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequest;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestParams;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviRequestBatchQuery
    extends GviQuery {

  /**
   * Entry i holds the HTTP parameters of query i; a shorter list makes get throw, and the catch
   * turns that into a batch error.
   */
  private final List<DorveFenGviServerRequestParams> queriesHttpParams;
  private final List<GviQuery> queries;

  public GviRequestBatchQuery(DataSourceParameters dsParameters,
                              String uuid,
                              List<DorveFenGviServerRequestParams> queriesHttpParams,
                              List<GviQuery> queries) {
    super(dsParameters, uuid);
    this.queriesHttpParams = queriesHttpParams;
    this.queries = queries;
  }

  @Override
  @Nullable
  public String getSchema() {
    return null;
  }

  @Override
  public boolean isSchemaWrite() {
    return false;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Request Batch";
  }

  @Override
  public GviResponse execute(GviQueryContext queryContext) {
    // Declared outside the try so the catch can log which sub-query failed; it stays 0 if the
    // failure comes before the loop.
    int index = 0;
    try {
      DorveFenGviServerRequestContext reqContext = queryContext.getDorveFenServerRequestContext();
      DorveFenServerApplicationContext applicationContext = reqContext.getApplicationContext();
      DorveFenGviRequestProcessor processor = applicationContext.getGviRequestProcessor();

      List<GviResponse> responses = new ArrayList<GviResponse>();
      for (index = 0; index < queries.size(); index++) {
        GviQuery query = queries.get(index);
        DorveFenGviServerRequestParams queryParams = queriesHttpParams.get(index);

        OlapRequestId parentRequestId = reqContext.getRequestId();
        OlapRequestId requestId = OlapRequestId.next(OlapRequestType.GVI, query.getClientUUID());
        OlapRequestTracker.onBatchStarted(requestId, parentRequestId);
        try {
          // Sub-requests use the batch's data source parameters.
          DorveFenGviServerRequest queryRequest = new DorveFenGviServerRequest(requestId, queryParams, query, dsParameters);
          DorveFenGviServerRequestContext queryRequestContext = new DorveFenGviServerRequestContext(reqContext
              .getSessionContext(), queryRequest);
          // Processed synchronously, so responses keep the order of queries.
          GviResponse response = processor.processGviRequest(queryRequestContext, queryRequest);
          responses.add(response);
        } finally {
          // In finally so the tracker entry is closed even when the sub-query throws.
          OlapRequestTracker.onBatchDone(requestId);
        }
      }

      return new GviRequestBatchResponse(dsParameters, responses);
    } catch (RuntimeException ex) {
      OlapLoggers.GVI_RESPONSE.error("unexpected batch request error (req:" + index + ")", ex);
      return asError(dsParameters, new GviError(GviErrorCode.BATCH_ERROR, ex.getMessage()));
    }
  }
}
