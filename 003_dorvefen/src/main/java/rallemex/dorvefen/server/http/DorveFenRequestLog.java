/*
 * Writes one multi-line debug entry per HTTP request to the HTTP request logger, listing the
 * method, URL, query, content length, client and remote endpoint data, and each header and
 * parameter. Jetty calls log once per request. The AbstractLifeCycle base supplies the start and
 * stop methods that the RequestLog contract needs, and no state is kept between calls.
 */
package rallemex.dorvefen.server.http;

import rallemex.dorvefen.http.OlapHttpUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

public class DorveFenRequestLog
  extends    AbstractLifeCycle
  implements RequestLog
{
  @Override
  public void log(Request request,
                  Response response) {
    Logger log = OlapLoggers.HTTP_REQUEST;
    // Returning before any text is built keeps the cost near zero when debug logging is off.
    if (!log.isDebugEnabled()) {
      return;
    }
    StringBuilder sb = new StringBuilder("-- HTTP request ----------------------------------------------- \n")
                         .append("HTTP request info : (").append(request.getMethod()).append(") ").append(request.getRequestURL()).append("\n")
                         .append("            query : ").append(request.getQueryString()).append("\n")
                         .append("   content-length : ").append(request.getContentLength()).append("\n")
                         .append("      client-addr : ").append(OlapHttpUtils.getClientIpAddr(request)).append("\n")
                         .append("      remote-host : ").append(request.getRemoteHost()).append("\n")
                         .append("      remote-addr : ").append(request.getRemoteAddr()).append("\n")
                         .append("      remote-port : ").append(request.getRemotePort()).append("\n")
                         .append("      remote-user : ").append(request.getRemoteUser()).append("\n");
    for (Enumeration headers = request.getHeaderNames();
         headers.hasMoreElements();) {
      // Header names come from a raw Enumeration, hence the cast to String.
      String header = (String) headers.nextElement();
      String value;
      // The Authorization header value is replaced by "..." so credentials never reach the log;
      // the match ignores case, so every spelling of the header name is masked.
      if (!header.equalsIgnoreCase("Authorization")) {
        value = request.getHeader(header);
      }
      else {
        value = "...";
      }
      sb.append("           header : ").append(header).append(" : ").append(value).append("\n");
    }
    for (Enumeration params = request.getParameterNames();
         params.hasMoreElements();) {
      String param = (String) params.nextElement();
      // getParameter yields only the first value, so a query of a=1&a=2 is logged once as "a : 1".
      String value = request.getParameter(param);
      sb.append("            param : ").append(param).append(" : ").append(value).append("\n");
    }
    log.debug(sb.toString());
  }
}
