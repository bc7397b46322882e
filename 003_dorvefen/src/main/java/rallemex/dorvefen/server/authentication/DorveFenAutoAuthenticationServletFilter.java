/*
 * Logs every new HTTP session in automatically and stores the resulting principal in the session
 * under "dorveFen.principal", so later requests on that session reuse it. doInit reads the
 * optional "roleName" init parameter once. doFilter either passes requests that already have a
 * principal down the chain or hands them to performAutoLogin, which builds the principal with
 * createAuthenticatedAutoPrincipal, stores it, then continues the chain. A permission failure
 * while building the principal reaches the container as a ServletException. Requests that are not
 * HTTP are dropped without calling the chain.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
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

import org.jetbrains.annotations.Nullable;

/**
 * dorveFen automatic HTTP Filter authentication implementation: every new session is logged in with the configured
 * role (anonymous when no role is configured).
 */
public class DorveFenAutoAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
  /**
   * Null means no role is configured. It is set in doInit and read on every auto-login, so doInit
   * must run before any request is filtered.
   */
  @Nullable
  private String roleName;

  @Override
  public void doInit(final DorveFenServerApplicationContext applicationContext, final FilterConfig configuration) throws
    ServletException {
    super.doInit(applicationContext, configuration);

    if (OlapLoggers.AUTHENTICATION.isInfoEnabled()) {
      OlapLoggers.AUTHENTICATION.info("[auth] (auto) activated");
    }

    this.roleName = configuration.getInitParameter("roleName");
    // An empty parameter is folded into null, so createAuthenticatedAutoPrincipal only ever sees
    // one "no role" value and never "".
    if (CdStringUtils.isEmpty(this.roleName)) {
      this.roleName = null;
    }

    if (OlapLoggers.AUTHENTICATION.isInfoEnabled()) {
      OlapLoggers.AUTHENTICATION.info(
        "[auth] (auto)   roleName : " + (CdStringUtils.isNotEmpty(this.roleName) ? this.roleName : "<anonymous>"));
    }
  }

  @Override
  public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain
    filterChain) throws IOException, ServletException {
    // A non-HTTP request returns without calling filterChain, so no later filter or servlet sees
    // it.
    if (!(servletRequest instanceof HttpServletRequest request)) {
      return;
    }

    final HttpServletResponse response = (HttpServletResponse) servletResponse;
    // getSession() creates a session when none exists, so the first request of a client always
    // finds no principal and takes the auto-login branch.
    final HttpSession session = request.getSession();
    OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
    if (principal != null) {
      if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
        OlapLoggers.AUTHENTICATION.debug(
          "[auth] (auto) using principal : " + principal.getName() + " (" + principal.getRoleName() + ")");
      }
      filterChain.doFilter(request, servletResponse);
    } else {
      performAutoLogin(request, response, filterChain);
    }
  }

  private void performAutoLogin(
    final HttpServletRequest request, final HttpServletResponse servletResponse, final FilterChain filterChain)
    throws IOException, ServletException {
    try {
      final HttpSession session = request.getSession();
      final OlapPrincipal principal = createAuthenticatedAutoPrincipal(this.roleName);
      if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
        OlapLoggers.AUTHENTICATION.debug(
          "[auth] (auto) creating principal : " + principal.getName() + " (" + principal.getRoleName() + ")");
      }
      session.setAttribute("dorveFen.principal", principal);
      filterChain.doFilter(request, servletResponse);
    } catch (final OlapPermissionsException ex) {
      // The chain is not run when this is thrown, because the exception escapes before or instead
      // of the chain call.
      throw new ServletException(
        "[auth] (auto) authentication [" + getAuthenticationServiceName() + "] error : " + ex.getMessage(), ex);
    }
  }
}
