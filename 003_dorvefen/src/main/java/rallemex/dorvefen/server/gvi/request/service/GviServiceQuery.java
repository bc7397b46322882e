/*
 * Runs a service looked up by name in the query context and returns its result as JSON in a
 * version 0.6 data source envelope. doExecute decodes the raw JSON parameter string with Gson into
 * the class the service declares and calls the service. It then serializes a Response that holds
 * the request id, an "ok" status and a Payload under the "table" key, and encodes the text as
 * UTF-8. Any exception raised while decoding, running or serializing is logged and turned into a
 * DATA_SOURCE_STATEMENT_ERROR response carrying the exception message.
 */
package rallemex.dorvefen.server.gvi.request.service;

import com.google.gson.Gson;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.server.gvi.request.common.GviJsonResponse;
import rallemex.dorvefen.server.gvi.request.common.GviOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;

import org.jetbrains.annotations.Nullable;

public class GviServiceQuery extends GviOlapEngineQuery {

    private final String serviceName;
    /**
     * Raw JSON text of the service parameters; when null, Gson returns null from fromJson, so the
     * service is called with null parameters.
     */
    @Nullable
    private final String serviceParam;

    public GviServiceQuery(DataSourceParameters dsParameters, String uuid, String serviceName,
                           @Nullable String serviceParam) {
        super(dsParameters, uuid);
        this.serviceName = serviceName;
        this.serviceParam = serviceParam;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Service";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext)
            throws OlapMissingSchemaException, TypeMismatchException, GviException {
        // The lookup and the parameter class query sit outside the try, so their failures
        // propagate as thrown exceptions instead of becoming an error response.
        GviService service = queryContext.getGviService(serviceName);
        Class paramsType = service.getParameterClass();

        try {
            Gson gson = new Gson();
            Object serviceParams = gson.fromJson(serviceParam, paramsType);
            Object serviceResponse = service.service(serviceParams);

            Response response = new Response(dsParameters, new Payload(serviceResponse));

            // Gson writes the fields by name and by default skips null fields, so a request
            // without an id produces JSON with no reqId key.
            String responseS = gson.toJson(response);
            byte[] responseB = responseS.getBytes("UTF-8");

            return new GviJsonResponse(dsParameters, responseB);
        } catch (Exception ex) {
            OlapLoggers.GVI_REQUEST.error("GVI service error", ex);
            return asError(dsParameters, new GviError(GviErrorCode.DATA_SOURCE_STATEMENT_ERROR, ex.getMessage()));
        }
    }

    /**
     * Its field names become the JSON keys version, reqId, status and table; Gson serializes the
     * constant final fields too, because only static and transient fields are excluded.
     */
    static class Response {
        final String version = "0.6";
        @Nullable
        final String reqId;
        final String status = StatusType.OK.lowerCaseString();
        final Payload table;

        Response(DataSourceParameters dsParams, Payload payload) {
            this.reqId = dsParams.getRequestId();
            this.table = payload;
        }
    }

    /**
     * Serializes as {"ic3service":"1","payload":...}, where payload is whatever object the service
     * returned, serialized by Gson.
     */
    static class Payload {
        final String ic3service = "1";
        final Object payload;

        Payload(Object payload) {
            this.payload = payload;
        }
    }
}
