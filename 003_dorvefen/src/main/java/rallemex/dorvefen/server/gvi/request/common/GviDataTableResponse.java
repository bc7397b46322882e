/*
 * Sends a DataTable, which may be null, as a Google Visualization JSON response with an OK status.
 * The helper renders the text using the cancelling context, the request's data source parameters
 * and the JSONP choice. The result is then encoded in the response charset and written and
 * flushed.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ResponseStatus;
import com.google.visualization.datasource.base.StatusType;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizJsonHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.Nullable;

public class GviDataTableResponse extends GviRegularResponse {

  /**
   * Passed to the JSON renderer along with the table.
   */
  private final IOlapCancellingContext context;
  @Nullable
  private final DataTable dataTable;

  public GviDataTableResponse(IOlapCancellingContext context,
                              DataSourceParameters dsParams,
                              @Nullable DataTable dataTable) {
    super(dsParams);
    this.context = context;
    this.dataTable = dataTable;
  }

  @Override
  public String getFriendlyType() {
    return "table";
  }

  private static ResponseStatus createOkStatus() {
    // An OK status carries no reason type and an empty description.
    return new ResponseStatus(StatusType.OK, /* reasonType */ null, /* description */ "");
  }

  @Nullable
  public DataTable getDataTable() {
    return dataTable;
  }

  @Override
  protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
    writeResponseBody(out, babylon, isJsonP());
  }

  @Override
  public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {
    // Entries in a request batch are always rendered as plain JSON, whatever isJsonP() returns.
    writeResponseBody(out, babylon, false);
  }

  private void writeResponseBody(OutputStream out, OlapBabylonService babylon, boolean isJsonP) throws IOException {
    String response = GviGoogleVizJsonHelper.renderJsonResponse(context, dsParams, createOkStatus(), dataTable, isJsonP);
    try {
      // The charset comes from getCharsetEncoding(). If it is unsupported, the checked exception
      // becomes an unchecked one.
      byte[] json = response.getBytes(getCharsetEncoding());
      out.write(json);
      out.flush();
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("internal error: UTF-8 not supported");
    }
  }

}
