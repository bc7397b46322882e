/*
 * Base for responses that report a GviError, with subclasses supplying the friendly type. When the
 * inherited isStream flag is set, the body is a single newline-terminated JSON error chunk, the
 * same form the AI chat stream sends on failure. Otherwise the helper renders a Google
 * Visualization error response, plain or JSONP. That response carries the localized message, a
 * schema for missing-schema errors, optional additional information, and a location built from the
 * optional range.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.gson.Gson;
import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatChunk;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatErrorChunk;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizJsonHelper;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

public abstract class GviErrorResponse extends GviRegularResponse {

  protected final GviError error;
  @Nullable
  private final String additionalInformation;
  /**
   * When present, the range is serialized with Gson and passed to the renderer as the error
   * location.
   */
  @Nullable
  private final UxMdxRange range;

  public GviErrorResponse(DataSourceParameters dsParams,
                          GviError error,
                          @Nullable String additionalInformation
  ) {
    // Builds a response with no location range.
    this(dsParams, error, additionalInformation, null);
  }

  public GviErrorResponse(DataSourceParameters dsParams,
                          GviError error,
                          @Nullable String additionalInformation,
                          @Nullable UxMdxRange range) {
    super(dsParams);
    this.error = error;
    this.additionalInformation = additionalInformation;
    this.range = range;
  }

  @Override
  protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
    writeResponseBody(out, babylon, isJsonP());
  }

  @Override
  public void writeResponseBodyForRequestBatch(OutputStream out,
                                               OlapBabylonService babylon) throws IOException {
    writeResponseBody(out, babylon, false);
  }

  private void writeResponseBody(OutputStream out, OlapBabylonService babylon, boolean isJsonP) throws IOException {
    // In streaming mode, additionalInformation and range are not written, only the code and the
    // localized message.
    if (isStream) { // AI Streaming Chat Error
      String errorCode = error.getCode().getValue();
      String errorMessage = error.asMessage(babylon);
      GviAIChatChunk errorChunk = new GviAIChatErrorChunk(errorCode, errorMessage);
      String errorChunkJson = new Gson().toJson(errorChunk) + "\n";
      out.write(errorChunkJson.getBytes(StandardCharsets.UTF_8));
      out.flush();
      return;
    }
    // error message, and possibly the schema related to a missing schema error
    String message = error.asMessage(babylon);
    Serializable schema = null;
    // Only MISSING_SCHEMA errors carry the schema as their first parameter. For every other code
    // the schema passed on is null.
    if (GviErrorCode.MISSING_SCHEMA.equals(error.getCode())) {
      schema = error.getFirstParam();
    }
    String location = setupLocation();
    String str = GviGoogleVizJsonHelper.renderJsonResponseOnError(
        dsParams,
        schema!=null ? schema.toString() : null,
        error.getCode(),
        message,
        additionalInformation,
        location,
        isJsonP
    ).toString();
    // The text is encoded with the response charset, unlike the UTF-8 used in the streaming
    // branch.
    byte[] r = str.getBytes(getCharsetEncoding());
    out.write(r);
  }

  @Nullable
  private String setupLocation(){
    if(range == null){
      return null;
    }
    return new Gson().toJson(range);
  }

}
