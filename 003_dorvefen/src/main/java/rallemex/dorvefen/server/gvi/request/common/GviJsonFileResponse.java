/*
 * Sends a serialized tidy result inside a small JSON envelope. The table is streamed straight from
 * its resource rather than held as a string. Result-store headers are added to the base headers
 * when result information is given. The resource is released through release(), and this response
 * cannot be part of a request batch.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class GviJsonFileResponse extends GviRegularResponse {

  /**
   * Written into the body under "table" and released in release().
   */
  private final IOlapSerializedTidyResource json;
  @Nullable
  private final OlapResultStoreInformation currentResultInfo;

  public GviJsonFileResponse(DataSourceParameters dsParams, IOlapSerializedTidyResource json) {
    this(dsParams, json, null);
  }

  public GviJsonFileResponse(DataSourceParameters dsParams, IOlapSerializedTidyResource json,
                             @Nullable OlapResultStoreInformation currentResultInfo) {
    super(dsParams);
    this.json = json;
    this.currentResultInfo = currentResultInfo;
  }

  @Override
  public String getFriendlyType() {
    return "json";
  }

  @Override
  protected void doWriteResponseHeader(HttpServletResponse response) {
    super.doWriteResponseHeader(response);
    if (currentResultInfo != null) {
      currentResultInfo.setResponseHeaders(response);
    }
  }

  @Override
  protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
    // The envelope is assembled by hand. With info present it reads
    // {"version":1,"status":"ok","info":…,"table":…}, and without it
    // {"version":1,"status":"ok","table":…}.
    out.write("{\"version\":1,\"status\":\"ok\"".getBytes(StandardCharsets.UTF_8));
    // The inherited info is left out when it is null or empty.
    if (info != null && !info.isEmpty()) {
      out.write(",\"info\":".getBytes(StandardCharsets.UTF_8));
      info.serializeAsJson(out);
    }
    out.write(",\"table\":".getBytes(StandardCharsets.UTF_8));
    json.write(out);
    out.write("}".getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  @Override
  public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {
    // This type always throws here, so it must never be placed in a request batch.
    throw new RuntimeException("internal error: inconsistent writeResponseBodyForRequestBatch usage");
  }

  @Override
  public void release() {
    // The resource is released before the parent. Any exception is swallowed, and if
    // json.release() throws, super.release() is skipped.
    try {
      json.release();
      super.release();
    } catch (Exception ex) {
    }
  }
}
