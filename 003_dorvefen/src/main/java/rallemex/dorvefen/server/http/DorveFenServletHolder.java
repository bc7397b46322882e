/*
 * Wraps a DorveFen servlet so that each request it handles is registered with the request tracker,
 * tagged with a fresh request id on the handling thread, and timed. handle builds the request info
 * from the servlet's request type plus the action and verbosity parameters. It reports start and
 * end to the tracker around the base handling and logs the elapsed time at debug level. prepare
 * gives multipart requests the configured multipart settings.
 */
package rallemex.dorvefen.server.http;

import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.gwt.server.servlet.DorveFenServlet;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.log.OlapRequestTracker;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestParams;

import java.io.IOException;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jetbrains.annotations.Nullable;

public class DorveFenServletHolder
  extends ServletHolder
{
  public DorveFenServletHolder(DorveFenServlet servlet,
                             MultipartConfigElement multiPartConfig) {
    super(servlet);
    this.servlet = servlet;
    this.multiPartConfig = multiPartConfig;
  }

  @Override
  protected void prepare(Request baseRequest,
                         ServletRequest request,
                         ServletResponse response) throws ServletException {
    super.prepare(baseRequest,
                  request,
                  response);
    String contentType = baseRequest.getContentType();
    if (contentType != null && contentType.startsWith("multipart/")) {
      // Jetty reads this attribute when it parses parts, so only multipart bodies are given the
      // configuration.
      request.setAttribute( "org.eclipse.jetty.multipartConfig",
                            multiPartConfig);
    }
  }

  @Nullable
  private static OlapChattyRequest isChattyRequest(OlapRequestType requestType,
                                                   ServletRequest  request) {
    // Any request type other than GVI returns null at once, with no parameter lookup.
    if (OlapRequestType.GVI == requestType) {
      /*
       * In case of GVI we check whether we have a chatty request.
       */
      String[] values = request.getParameterValues("action");
      // Exactly one action value is required; a missing or repeated action leaves the request
      // unmarked.
      if (values != null && values.length == 1) {
        String action = values[0];
        return DorveFenGviServerRequestParams.isChattyRequest(action);
      }
    }
    return null;
  }

  @Nullable
  private static OlapRequestVerbosity verbosity(ServletRequest request) {
    String[] values = request.getParameterValues(OlapRequestVerbosity.VERBOSITY());
    // The same single-value rule applies: verbosity=x&verbosity=y yields null rather than picking
    // one value.
    if (values != null && values.length == 1) {
      return OlapRequestVerbosity.fromParam(values[0]);
    }
    return null;
  }

  @Override
  public void handle(Request baseRequest,
                     ServletRequest request,
                     ServletResponse response) throws ServletException, IOException {
    // The clock starts before id allocation and tracker registration, so the logged time covers
    // them as well as the servlet.
    long started = System.nanoTime();
    OlapRequestType requestType = servlet.getRequestType();
    OlapRequestId requestId = OlapRequestId.next(requestType);
    OlapChattyRequest chattyRequest = isChattyRequest(requestType,
                                                      request);
    OlapRequestVerbosity verbosity = verbosity(request);
    OlapRequestInfo requestInfo = new OlapRequestInfo(requestId,
                                                      chattyRequest,
                                                      verbosity);
    // Registration comes before the try block. The finally block then reports completion and logs
    // the time even when the servlet throws, so each registered request is also marked done.
    OlapRequestTracker.onServletStarted(requestInfo);
    try {
      OlapRequestId.setThreadRequestId(requestId);
      super.handle(baseRequest,
                   request,
                   response);
    }
    finally {
      OlapRequestTracker.onServletDone(requestInfo);
      long elapsed = System.nanoTime() - started;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("HTTP-request processed in : " + CdTimeUtils.formatNanos(elapsed));
      }
    }
  }

  public static final Logger LOGGER = OlapLoggers.HTTP_REQUEST;

  private final DorveFenServlet          servlet;
  private final MultipartConfigElement multiPartConfig;
}
