/*
 * Logs in through a proxy: a request whose session has no principal is authenticated by calling
 * authenticate with no user name, password or role, so only the request itself is available to
 * identify the user. A successful principal is stored in the session under "dorveFen.principal"
 * before the chain continues. setupProtocol chooses the protocol used to format failures:
 * replyAuthenticationFailed handles a null principal and replyNotAuthPermsError handles a
 * permission error.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * dorveFen generic proxy authentication Servlet Filter.
 */
public class DorveFenGenericProxyAuthenticationServletFilter extends DorveFenAbstractProxyAuthenticationServletFilter {
  @Override
  public void doInit(final DorveFenServerApplicationContext applicationContext, final FilterConfig configuration) throws ServletException {
    super.doInit(applicationContext, configuration);
  }

  @Override
  public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws ServletException, IOException {
    if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
      OlapLoggers.AUTHENTICATION.debug("[auth] generic proxy authentication : started");
    }

    // Assumes an HTTP request: unlike the other filters there is no instanceof check, so any other
    // request fails this cast with ClassCastException.
    final HttpServletRequest request = (HttpServletRequest)servletRequest;
    final HttpServletResponse response = (HttpServletResponse)servletResponse;
    final HttpSession session = request.getSession();

    final OlapPrincipal principal = (OlapPrincipal)session.getAttribute("dorveFen.principal");
    if (principal != null) {
      if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
        OlapLoggers.AUTHENTICATION.debug("[auth] generic proxy authentication : existing principal (" + principal.getName() + ")");
      }
      filterChain.doFilter(request, response);
    } else {
      final IOlapProtocol protocol = setupProtocol(request);
      // UTF-8 is set only on the login path; requests that already have a principal keep the
      // container's default encoding.
      servletRequest.setCharacterEncoding("UTF-8");
      servletResponse.setCharacterEncoding("UTF-8");
      performLogin(session, request, response, filterChain, protocol);
    }
  }

  private void performLogin(final HttpSession session, final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain, final IOlapProtocol protocol) throws IOException, ServletException {
    if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
      OlapLoggers.AUTHENTICATION.debug("[auth] proxy authentication : perform login for protocol (" + protocol + ")");
    }

    try {
      final OlapPrincipal authenticatedPrincipal = authenticate("Proxy Generic", protocol, request, null, null, null);
      if (authenticatedPrincipal != null) {
        // Storing the principal before the chain runs makes later requests on this session take
        // the existing-principal branch.
        session.setAttribute("dorveFen.principal", authenticatedPrincipal);
        filterChain.doFilter(request, response);
      } else {
        replyAuthenticationFailed(request, response, protocol, null);
      }
    } catch (final OlapPermissionsException ex) {
      replyNotAuthPermsError(request, response, protocol, ex);
    }
  }
}
