package rallemex.dorvefen.http;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * HTTP request helpers (client address, URL, logging).
 */
public final class OlapHttpUtils {

  /**
   * Headers a proxy sets with the address of the client, in order of preference.
   */
  private static final String[] CLIENT_ADDR_HEADERS = {
      "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"
  };

  private OlapHttpUtils() {
  }

  /**
   * The client address given by a proxy header (its first address), the remote address otherwise.
   */
  public static String getClientIpAddr(HttpServletRequest request) {
    // The first header with a usable value wins, in the order of CLIENT_ADDR_HEADERS.
    for (String header : CLIENT_ADDR_HEADERS) {
      final String value = request.getHeader(header);
      // A value of "unknown" is skipped, like an empty value.
      if (value != null && !value.isEmpty() && !"unknown".equalsIgnoreCase(value)) {
        final int comma = value.indexOf(',');
        return (comma >= 0 ? value.substring(0, comma) : value).trim();
      }
    }
    return request.getRemoteAddr();
  }

  /**
   * The URL of the request with its query string.
   */
  public static String getFullURL(HttpServletRequest request) {
    // getRequestURL() has no query string, so it is added back after '?'.
    final StringBuffer url = request.getRequestURL();
    final String query = request.getQueryString();
    return query == null ? url.toString() : url.append('?').append(query).toString();
  }

  public static void logINFO(Logger logger, HttpServletRequest request) {
    // The check avoids building the description when the level is off.
    if (logger.isInfoEnabled()) {
      logger.info(describe(request));
    }
  }

  public static void logDEBUG(Logger logger, HttpServletRequest request) {
    if (logger.isDebugEnabled()) {
      logger.debug(describe(request));
    }
  }

  private static String describe(HttpServletRequest request) {
    final StringBuilder sb = new StringBuilder();
    sb.append("[http] ").append(request.getMethod()).append(' ').append(getFullURL(request))
      .append(" [client:").append(getClientIpAddr(request)).append("]");
    for (String name : Collections.list(request.getHeaderNames())) {
      // credentials are not logged
      final boolean secret = "authorization".equalsIgnoreCase(name) || "cookie".equalsIgnoreCase(name);
      // getHeader() gives only the first value of a repeated header.
      sb.append("\n    ").append(name).append(" : ").append(secret ? "***" : request.getHeader(name));
    }
    return sb.toString();
  }
}
