/*
 * Print result for a failed job: carries an error text and an optional HTTP status code, and
 * always reports itself as in error. It answers only with a GVI error response; asking it for
 * attachment content throws.
 */
package rallemex.dorvefen.server.request.processor.print;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class DorveFenErrorPrintJobResult extends DorveFenPrintJobResult {

  private final int      httpErrorCode;
  private       String   error;

  /**
   * -1 stands for "no HTTP status code known".
   */
  public DorveFenErrorPrintJobResult(DorveFenPrintJob job, String error) {
    this(job, -1, error);
  }

  public DorveFenErrorPrintJobResult(DorveFenPrintJob job, int httpErrorCode, String error) {
    super(job);

    this.httpErrorCode = httpErrorCode;
    this.error         = error;
  }

  @Override
  @Nullable
  public Serializable getAttachmentContent() {
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public byte[] getAttachmentContentEx() {
    throw new CdShouldNotBeHereProgrammingException();
  }

  /**
   * Status 429 maps to the dedicated PRINT_ERROR_429 code. Any other value, including -1, gives
   * PRINT_ERROR.
   */
  @Override
  public GviResponse getResponse(DataSourceParameters dsParameters) {
    GviErrorCode errorCode = httpErrorCode == 429 ? GviErrorCode.PRINT_ERROR_429 : GviErrorCode.PRINT_ERROR;

    return new GviGenericErrorResponse(dsParameters, new GviError(errorCode, error));
  }

  @Override
  public int getHttpErrorCode() {
    return httpErrorCode;
  }

  @Override
  @Nullable
  public String getError() {
    return error;
  }

  @Override
  public boolean isInError() {
    return true;
  }
}
