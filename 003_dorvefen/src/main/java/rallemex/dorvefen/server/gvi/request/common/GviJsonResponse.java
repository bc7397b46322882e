/*
 * Sends JSON that was rendered in advance as bytes, written unchanged, with result-store headers
 * added when result information is given. A normal response is wrapped as JSONP when requested,
 * while a batch entry always gets the raw bytes.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class GviJsonResponse extends GviRegularResponse {

  /**
   * Written byte for byte, so the bytes must already be valid JSON in the expected encoding.
   */
  private final byte[] json;
  @Nullable
  private final OlapResultStoreInformation currentResultInfo;

  public GviJsonResponse(DataSourceParameters dsParams, byte[] json) {
    this(dsParams, json, null);
  }

  public GviJsonResponse(DataSourceParameters dsParams, byte[] json,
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
    // Result-store headers come after the base headers and only when information was supplied.
    if (currentResultInfo != null) {
      currentResultInfo.setResponseHeaders(response);
    }
  }

  @Override
  protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
    if (!isJsonP()) {
      out.write(json);
      out.flush();
      return;
    }
    // The wrapper uses the client's handler name. For example, a handler "cb" gives cb(…json…);
    // and only the wrapper text is encoded with the response charset.
    String begin = dsParams.getResponseHandler() + "(";
    String end = ");";
    out.write(begin.getBytes(getCharsetEncoding()));
    out.write(json);
    out.write(end.getBytes(getCharsetEncoding()));
    out.flush();
  }

  @Override
  public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {
    // Batch entries never get the JSONP wrapper.
    out.write(json);
    out.flush();
  }
}
