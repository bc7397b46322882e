/*
 * Builds Google Visualization data source JSON text from quoting helpers, success rendering and
 * error rendering. Success output goes through GviGoogleVizJsonRenderer after a table with no
 * columns and no rows is replaced by null. Error rendering picks the format by identity with
 * GviTidySerializerUtils.DS_PARAMS_JSON. That instance gets the strict JSON envelope from
 * asErrorResponse. Any other instance gets a version 0.6 object literal with unquoted keys and
 * single-quoted values, optionally wrapped in a JSONP callback.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.common.collect.Lists;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ReasonType;
import com.google.visualization.datasource.base.ResponseStatus;
import com.google.visualization.datasource.base.StatusType;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.render.EscapeUtil;

import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.gvi.GviMaterializedDataTableErrorResponse;
import rallemex.dorvefen.server.gvi.tidy.serialize.GviTidySerializerUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.jetbrains.annotations.Nullable;

public abstract class GviGoogleVizJsonHelper {

    /**
     * Performs no escaping, so callers pass names that hold no quotes or backslashes.
     */
    public static String key(String value) {
        return "\"" + value + "\"";
    }

    public static String str(@Nullable String value) {
        return "\"" + EscapeUtil.jsonEscape(value) + "\"";
    }

    /**
     * Escapes and quotes each element and joins them with commas; for the list a, b the result is
     * ["a","b"], and an empty list gives [].
     */
    public static String strs(List<String> values) {
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        for (int idx = 0; idx < values.size(); idx++) {
            if (idx > 0) {
                sb.append(",");
            }

            sb.append(str(values.get(idx)));
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Renders with an OK status, an empty message and no JSONP wrapper. UTF-8 is a charset every
     * Java platform must support, so the catch branch only guards the checked exception.
     */
    public static byte[] renderJsonResponse(IOlapCancellingContext context, DataSourceParameters dsParams,
                                            @Nullable DataTable table) {
        try {
            ResponseStatus status = new ResponseStatus(StatusType.OK, null, "");

            String response = renderJsonResponse(context, dsParams, status, table, false);
            byte[] json = response.getBytes("UTF-8");

            return json;
        } catch (UnsupportedEncodingException ex) {
            throw new CdRuntimeException("internal error: UTF-8 not supported");
        }
    }

    public static String renderJsonResponse(IOlapCancellingContext context, DataSourceParameters dsParams,
                                            ResponseStatus status, @Nullable DataTable table, boolean isJsonp) {
        // A table is dropped only when both lists are null or empty; for example, a table with two
        // columns and zero rows is still rendered with its column descriptions.
        if (table != null) {
            List<ColumnDescription> columns = table.getColumnDescriptions();
            List<TableRow> rows = table.getRows();

            if ((columns == null || columns.isEmpty()) && (rows == null || rows.isEmpty())) {
                table = null;
            }
        }

        CharSequence json = GviGoogleVizJsonRenderer.renderJsonResponse(context, dsParams, status, table, isJsonp);
        String response = json.toString();

        return response;
    }

    public static String renderJsonResponseOnErrorLatest(@Nullable String schema, @Nullable CdErrorCode code,
                                                          String message, @Nullable String additionalInformation,
                                                          @Nullable String location) {

        String json = GviTidySerializerUtils.asErrorResponse(new GviMaterializedDataTableErrorResponse(schema, code,
                message, additionalInformation, location));

        return json;
    }

    public static String renderJsonResponseOnError(DataSourceParameters dsParams,
                                                   @Nullable String schema, @Nullable CdErrorCode code,
                                                   String message, @Nullable String additionalInformation,
                                                   @Nullable String location, boolean isJsonp) {

        // Identity check: only the shared instance selects the newer format, and that branch
        // ignores isJsonp and the request id.
        if (dsParams == GviTidySerializerUtils.DS_PARAMS_JSON) {
            return renderJsonResponseOnErrorLatest(schema, code, message, additionalInformation, location);
        }

        StrBuilder sb = new StrBuilder();

        // For JSONP, the text is prefixed with the response handler name and "(", and the closing
        // ");" is appended at the end.
        if (isJsonp) {
            sb.append(dsParams.getResponseHandler()).append("(");
        }

        // Unquoted keys and single-quoted strings make this a JavaScript object literal rather
        // than strict JSON.
        sb.append("{version:'0.6'");

        String requestId = dsParams.getRequestId();
        // The reqId entry is written only when the request carries an id; otherwise the key is
        // absent.
        if (requestId != null) {
            sb.append(",reqId:'").append(EscapeUtil.jsonEscape(requestId)).append("'");
        }

        StatusType statusType = StatusType.ERROR;
        sb.append(",status:'").append(statusType.lowerCaseString()).append("'");
        sb.append(",errors:[");
        sb.append(getFaultString(schema, code, message, additionalInformation, location));
        sb.append("]");
        sb.append("}");

        if (isJsonp) {
            sb.append(");");
        }

        return sb.toString();
    }

    /**
     * Always writes reason 'other' and the escaped message, then adds detailed_message,
     * error_location, error_code and schema in that order, each only when non-null; for example,
     * message x with only a code gives {reason:'other',message:'x',error_code:'...'}.
     */
    private static String getFaultString(@Nullable String schema, @Nullable CdErrorCode code, String message,
                                         @Nullable String additionalInformation, @Nullable String location) {
        List<String> objectParts = Lists.newArrayList();

        objectParts.add("reason:'" + ReasonType.OTHER.lowerCaseString() + "'");
        objectParts.add("message:'" + EscapeUtil.jsonEscape(message) + "'");

        if (additionalInformation != null) {
            objectParts.add("detailed_message:'" + EscapeUtil.jsonEscape(additionalInformation) + "'");
        }

        if (location != null) {
            objectParts.add("error_location:'" + EscapeUtil.jsonEscape(location) + "'");
        }

        if (code != null) {
            objectParts.add("error_code:'" + EscapeUtil.jsonEscape(code.getValue()) + "'");
        }

        if (schema != null) {
            objectParts.add("schema:'" + EscapeUtil.jsonEscape(schema) + "'");
        }

        return new StrBuilder("{").appendWithSeparators(objectParts, ",").append("}").toString();
    }
}
