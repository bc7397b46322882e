/*
 * Turns MDX and SQL query results into JSON file responses and builds the newer plain JSON success
 * and error envelopes. asMdxResponseAndCache serializes one of three result types and may store
 * the serialized form in the result cache. asMdxResponseFromCache rebuilds a response from a
 * stored result, and asSqlResponse serializes a tidy table. DS_PARAMS_JSON is a shared instance
 * compared by identity, not equality. A request whose parameters are that exact object gets the
 * newer format here for SQL and in GviGoogleVizJsonHelper's error rendering.
 */
package rallemex.dorvefen.server.gvi.tidy.serialize;

import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.gvi.GviMaterializedDataTableErrorResponse;
import rallemex.dorvefen.gvi.GviMaterializedDataTableSuccessResponse;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetTpp;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheInfo;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.gvi.request.common.GviJsonFileResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.executemdx.GviExecuteMdxQuery;
import rallemex.dorvefen.server.gvi.request.executemdx.GviResultStoreReferenceKey;
import rallemex.dorvefen.server.gvi.request.executemdx.GviResultStoreSerializerEx;
import rallemex.dorvefen.server.gvi.request.executesql.GviExecuteSqlQuery;
import rallemex.dorvefen.tidytable.sql.SqlTidyTable;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class GviTidySerializerUtils {

    public static final String GVI_RESPONSE_FORMAT = "X-DataSource-Response";

    /**
     * Shared parameters instance; requests using it get the newer plain JSON response format.
     */
    @Nullable
    public static final DataSourceParameters DS_PARAMS_JSON;

    static {
        // Built from a null query string. If construction throws DataSourceException, the field
        // stays null, which is why it is marked Nullable.
        DataSourceParameters params = null;

        try {
            params = new DataSourceParameters(null);
        } catch (DataSourceException ex) {
        }

        DS_PARAMS_JSON = params;
    }

    /**
     * Combined with the abstract modifier, this prevents instances, so only the static members are
     * used.
     */
    private GviTidySerializerUtils() {
    }

    public static GviResponse asMdxResponseAndCache(OlapEngineRequestContext context,
                                                    GviExecuteMdxQuery query,
                                                    @Nullable OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
                                                    @Nullable OlapResultStoreInformation resultInfo,
                                                    OlapResStatementDataSet result)
            throws IOException {

        DataSourceParameters dsParameters = query.getDataSourceParameters();
        query.getTidyMaxRowCount();

        IOlapSerializedTidyResource jsonT = null;

        // Only these three result types can be serialized. Any other type leaves jsonT null, so
        // the MDX_TYPE_UNEXPECTED error at the end is returned and nothing is cached.
        if (result instanceof OlapResSelectStatementDataSetT) {
            OlapResSelectStatementDataSetT resultT = (OlapResSelectStatementDataSetT) result;
            jsonT = resultT.serializeAsJson(context, resultInfo);
        } else if (result instanceof OlapResSelectStatementDataSetTpp) {
            OlapResSelectStatementDataSetTpp resultTpp = (OlapResSelectStatementDataSetTpp) result;
            jsonT = resultTpp.serializeAsJson(context, resultInfo);
        } else if (result instanceof OlapResDrillthroughStatementDataSet) {
            OlapResDrillthroughStatementDataSet resultDT = (OlapResDrillthroughStatementDataSet) result;
            jsonT = resultDT.serializeAsJson(context, resultInfo);
        }

        if (jsonT != null) {
            // Caching needs both cache info and write permission. When the cache write throws a
            // RuntimeException, cacheMdxResult releases jsonT and rethrows, so no response is
            // built from the released resource.
            if (resultCacheInfo != null && resultCacheInfo.isCacheWriteEnabled()) {
                cacheMdxResult(context, resultCacheInfo, resultInfo, jsonT);
            }

            return new GviJsonFileResponse(dsParameters, jsonT);
        }

        return GviQuery.asError(dsParameters, new GviError(GviErrorCode.MDX_TYPE_UNEXPECTED));
    }

    /**
     * Wraps the serialized JSON and its store information in a serializer and offers it to the
     * result cache under the key held by the cache info.
     */
    private static void cacheMdxResult(OlapEngineRequestContext engineRequestContext,
                                       OlapResultCacheInfo<GviResultStoreReferenceKey> resultCacheInfo,
                                       @Nullable OlapResultStoreInformation info,
                                       IOlapSerializedTidyResource json) {
        try {
            GviResultStoreReferenceKey resultKey = resultCacheInfo.getResultKey();
            GviResultStoreSerializerEx resultSerializer = new GviResultStoreSerializerEx(info, json);
            OlapResultCache resultCache = resultCacheInfo.getResultCache();

            // addResult reports whether the result was stored; the request detail and the debug
            // line are recorded only on true. The isDebugEnabled check avoids building the message
            // string when debug logging is off.
            if (resultCache.addResult(engineRequestContext, resultKey, resultSerializer)) {
                engineRequestContext.onDetailAdded("MDX (cache)", "Result stored into cache");
                if (OlapLoggers.MDX_EVALUATION_RESULT_CACHE.isDebugEnabled()) {
                    OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX " +
                            engineRequestContext.getRequestId().getId() + " result stored into cache");
                }
            }
        } catch (RuntimeException ex) {
            // caching failed: free the serialized resource before propagating
            json.release();
            throw ex;
        }
    }

    /**
     * The stored result is not read here: result::read is passed to the factory as the data
     * supplier under the mdx prefix, and resultInfo travels with the response.
     */
    public static GviResponse asMdxResponseFromCache(OlapEngineRequestContext context,
                                                     GviExecuteMdxQuery query,
                                                     OlapResultStoreInformation resultInfo,
                                                     OlapResultStoreDeSerializer result)
            throws IOException {

        DataSourceParameters dsParameters = query.getDataSourceParameters();

        IOlapSerializedTidyResource resourceT = OlapSerializedTidyResourceFactory.create(
                OlapSerializedTidyResourceFactory.Prefix.mdx, context, result::read);

        return new GviJsonFileResponse(dsParameters, resourceT, resultInfo);
    }

    public static GviResponse asSqlResponse(OlapEngineRequestContext context,
                                            GviExecuteSqlQuery query, SqlTidyTable tidyTable) throws IOException {

        DataSourceParameters dsParameters = query.getDataSourceParameters();
        // The flag is true only when the request's parameters are the very DS_PARAMS_JSON object;
        // an equal but distinct instance gets the older format.
        IOlapSerializedTidyResource jsonT = tidyTable.serializeAsJson(context,
                dsParameters == GviTidySerializerUtils.DS_PARAMS_JSON);

        return new GviJsonFileResponse(dsParameters, jsonT);
    }

    /**
     * Hand-assembles the envelope around Gson's table JSON, so the keys always come in the order
     * version, table, status; for example, a table serialized as {"a":1} yields
     * {"version":1,"table":{"a":1},"status":"ok"}.
     */
    public static String asSuccessResponse(GviMaterializedDataTableSuccessResponse table) {
        String jsonT = new GsonBuilder().create().toJson(table.getTable());
        return "{\"version\":1,\"table\":" + jsonT + ",\"status\":\"ok\"}";
    }

    /**
     * Same shape as the success envelope, with the Gson-serialized error list under "errors" and
     * status "error".
     */
    public static String asErrorResponse(GviMaterializedDataTableErrorResponse table) {
        String jsonE = new GsonBuilder().create().toJson(table.getErrors());
        return "{\"version\":1,\"errors\":" + jsonE + ",\"status\":\"error\"}";
    }
}
