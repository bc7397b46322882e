/*
 * Restricts requests by remote address. init reads a comma-separated "addresses" parameter into a
 * set. doFilter passes a request on only when that set is empty or contains the exact remote
 * address string, and answers every other request with 401.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.filter.DorveFenAbstractServletFilter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DorveFenWhiteListFilter extends DorveFenAbstractServletFilter {
  /**
   * Filled by init and null before it, so doFilter needs init to have run; an empty set turns
   * filtering off.
   */
  protected Set<String> whiteIPs;

  /**
   * Default constructor
   */
  public DorveFenWhiteListFilter() {
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    super.init(config);
    whiteIPs = initIPs(config);
    if (!whiteIPs.isEmpty() && OlapLoggers.AUTHENTICATION.isInfoEnabled()) {
      OlapLoggers.AUTHENTICATION.info("[auth] white-list : " + whiteIPs);
    }
  }

  protected Set<String> initIPs(FilterConfig configuration) {
    Set<String> whiteList = new HashSet<String>();
    String param = configuration.getInitParameter("addresses");
    // With no "addresses" parameter the set stays empty, which lets every request through.
    if (CdStringUtils.isNotEmpty(param)) {
      String[] parts = param.split(",");
      for (String part : parts) {
        whiteList.add(part.trim());// normalize
      }
    }
    return whiteList;
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;

    if (!whiteIPs.isEmpty()) {
      String remoteAddr = request.getRemoteAddr();
      // Membership is exact string equality, so another spelling of an allowed address is refused.
      if (!whiteIPs.contains(remoteAddr)) {
        OlapLoggers.AUTHORIZATION.error("[auth] IP refused [" + remoteAddr + "]");
        // 401 is sent with no message, after the refusal is logged at error level.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
    }
    chain.doFilter(req, res);
  }

  @Override
  public void destroy() {
  }
}
