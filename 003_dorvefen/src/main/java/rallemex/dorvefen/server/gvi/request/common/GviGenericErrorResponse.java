/*
 * Concrete error response for errors that have no source range, reported with the friendly type
 * "error/generic".
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.server.gvi.request.common.errors.GviError;

import org.jetbrains.annotations.Nullable;

public class GviGenericErrorResponse extends GviErrorResponse {

  /**
   * Uses no additional information, which the parent then passes on as null.
   */
  public GviGenericErrorResponse(DataSourceParameters dsParams, GviError error) {
    this(dsParams, error, null);
  }

  public GviGenericErrorResponse(DataSourceParameters dsParams,
                                 GviError error,
                                 @Nullable String additionalInformation) {
    super(dsParams, error, additionalInformation);
  }

  @Override
  public String getFriendlyType() {
    return "error/generic";
  }

}
