/*
 * Renders a SqlTidyTable reply as JSON: a map holding a version, an optional reqId, an OK status
 * and the table itself is serialized by a default Gson and returned as UTF-8 bytes.
 */
package rallemex.dorvefen.gvi;

import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;

import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.tidytable.sql.SqlTidyTable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GviTidySqlSelectJsonHelper {

  public static byte[] renderJsonResponse(
      IOlapCancellingContext context,
      DataSourceParameters dsParams,
      SqlTidyTable table) {

    // HashMap iteration order decides the key order in the output, which is not guaranteed to
    // follow insertion order; reqId is left out entirely when the request carries none.
    Map<String, Object> wrapper = new HashMap<>();

    wrapper.put("version", "0.6");
    String requestId = dsParams.getRequestId();
    if (requestId != null) {
      wrapper.put("reqId", requestId);
    }
    wrapper.put("status", StatusType.OK.lowerCaseString());
    wrapper.put("table", table);


    String json = new GsonBuilder()
        .create()
        .toJson(wrapper);
    byte[] response = json.getBytes(StandardCharsets.UTF_8);

    return response;
  }
}
