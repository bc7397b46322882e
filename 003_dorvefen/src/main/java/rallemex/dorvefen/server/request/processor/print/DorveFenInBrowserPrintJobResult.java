/*
 * Print result for a job shown in the browser. It carries only an optional URL, and every content
 * and GVI response accessor throws, so callers must read the URL instead.
 */
package rallemex.dorvefen.server.request.processor.print;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import java.io.Serializable;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class DorveFenInBrowserPrintJobResult extends DorveFenPrintJobResult {

  @Nullable
  private final URL url;

  public DorveFenInBrowserPrintJobResult(DorveFenPrintJob job, URL url) {
    super(job);

    this.url = url;
  }

  @Nullable
  public URL getUrl() {
    return url;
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

  @Override
  public GviResponse getResponse(DataSourceParameters dsParameters) {
    throw new CdShouldNotBeHereProgrammingException();
  }
}
