/*
 * Serves GVI requests by first offering each one to the optional REST API servlet. Only when that
 * servlet does not report the request as handled does it go to the GVI request processor taken
 * from the application context.
 */
package rallemex.dorvefen.server.gvi;

import rallemex.dorvefen.gwt.server.servlet.DorveFenHttpServlet;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.ux.processor.servlet.UxRestApiServlet;

import java.io.IOException;
import java.io.Serial;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class GviServlet
  extends DorveFenHttpServlet
{
  @Serial
  private static final long serialVersionUID = 719698317543201558L;

  /**
   * Null means there is no REST API servlet, so every request goes straight to the GVI processor.
   */
  @Nullable
  private final UxRestApiServlet restApiServlet;

  public GviServlet(@Nullable UxRestApiServlet restApiServlet)
  {
    this.restApiServlet = restApiServlet;
  }

  @Override
  public OlapRequestType getRequestType()
  {
    return OlapRequestType.GVI;
  }

  @Override
  protected void doHandle(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // A true result means the REST API servlet has dealt with the response, so the processor must
    // not run as well.
    if (this.restApiServlet != null && UxRestApiServlet.processGviRequest(this.restApiServlet, request, response)) {
      return;
    }
    DorveFenServerApplicationContext appContext = this.getAppContext();
    DorveFenGviRequestProcessor processor = appContext.getGviRequestProcessor();
    processor.processGviRequest(request, response);
  }
}
