/*
 * Serves GWT requests only for sessions that already hold a principal. When the principal is
 * present, it answers user queries with "user=" and role information, performs logout, writes a
 * marker for empty Negotiate posts, and passes any other request down the chain. Non-HTTP requests
 * and requests without a session get no body and do not reach the chain. A session without a
 * principal, or an unexpected j_security_check, raises ServletException.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles GWT requests of a session already authenticated through Windows SSO.
 */
public class DorveFenWindowsSSOGwtAuthenticationServletFilter
    extends DorveFenAbstractAuthenticationServletFilter {

  public DorveFenWindowsSSOGwtAuthenticationServletFilter() {
  }

  @Override
  public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration)
      throws ServletException {
    super.doInit(applicationContext, configuration);
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {
    // Returning without calling the chain ends the request with an empty response.
    if (!(servletRequest instanceof HttpServletRequest)) {
      return;
    }

    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpSession session = request.getSession(false);
    if (session == null) {
      return;
    }

    // The encodings are set before any parameter is read, which is needed for parameters to decode
    // as UTF-8.
    servletRequest.setCharacterEncoding("UTF-8");
    servletResponse.setCharacterEncoding("UTF-8");

    OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
    if (principal != null) {
      if (servletRequest.getParameter("j_security_check_user") != null) {
        Writer writer = new OutputStreamWriter(servletResponse.getOutputStream());
        String userRoleInformation = createUserRoleInformation(principal);
        // Left empty, so the body is "user=" followed only by the role information.
        String logoutDisabled = "";
        writer.append("user=").append(userRoleInformation).append(logoutDisabled).close();
        if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
          OlapLoggers.AUTHENTICATION.debug("SSO GWT : user:" + userRoleInformation);
        }
      }
      else { // j_security_check_logout
        if (request.getParameter("j_security_check_logout") != null) {
          performLogout(request, (HttpServletResponse) servletResponse);
        }
        else {
          // A plain j_security_check login reaching this filter is treated as a configuration
          // error.
          if (request.getParameter("j_security_check") != null) {
            throw new ServletException(
                "internal error : unexpected GWT security check (contact your administrator).");
          }
          else {
            // POST with a Negotiate header but no NTLM Type 1 message (empty content)
            if (request.getContentLength() == 0) {
              OlapLoggers.GWT_REQUEST
                  .warn("SSO GWT : POST Negotiate Header without NTLM Type 1 message");
              // Any request with a declared length of zero ends here; an unknown length of -1 goes
              // down the chain.
              Writer writer = new OutputStreamWriter(servletResponse.getOutputStream());
              writer.append("negotiateHeaderWithoutType1").close();
            }
            else {
              filterChain.doFilter(servletRequest, servletResponse);
            }
          }
        }
      }
    }
    else {
      throw new ServletException(
          "internal error : unexpected GWT request with no principal (contact your administrator).");
    }
  }

  /**
   * Logs the session's user name, or "unknown" when no principal is stored, then invalidates the
   * session and calls the inherited onGwtLogout hook.
   */
  protected void performLogout(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    HttpSession session = request.getSession();
    if (session != null) {
      OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
      if (principal != null) {
        if (OlapLoggers.SESSIONS.isInfoEnabled()) {
          OlapLoggers.SESSIONS.info(
              "SSO GWT : dorveFen GWT session [" + session.getId() + "] logout for user [" +
                  principal.getName() + "]");
        }
      }
      else {
        if (OlapLoggers.SESSIONS.isInfoEnabled()) {
          OlapLoggers.SESSIONS
              .info("SSO GWT : dorveFen GWT session [" + session.getId() + "] logout for user [" +
                  "unknown" + "]");
        }
      }

      // The session is invalidated before onGwtLogout runs, so the hook sees a session that is
      // already logged out.
      session.invalidate();
    }
    onGwtLogout(request, response);
  }
}
