/*
 * Maps a container-authenticated Windows user onto a principal. doFilter needs an existing session
 * and a remote user. It reuses any principal already in the session, and otherwise authenticates
 * the remote user name, with its domain part optionally stripped, through the inherited
 * authenticate method. On success it stores the principal under "dorveFen.principal" and continues
 * the chain. On failure it invalidates the session and writes an "err:"-prefixed text body instead
 * of setting an error status.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapMaxUserExceededException;
import rallemex.dorvefen.pub.authorization.OlapMissingRoleException;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.PatternSyntaxException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Authenticates the Windows remote user (SSO) against the dorveFen user repository.
 */
public class DorveFenWindowsSSOAuthenticationServletFilter
    extends DorveFenAbstractAuthenticationServletFilter {
  /**
   * False unless the parameter is "true" in any letter case, as Boolean.parseBoolean reads it.
   */
  private boolean ignoreDomainInPrincipal;
  /**
   * A regular expression handed to String.split, not a literal separator.
   */
  private String domainPrincipalSplitter;

  @Override
  public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration)
      throws ServletException {
    super.doInit(applicationContext, configuration);
    String ignoreDomainNameParam = configuration.getInitParameter("ignoreDomainInPrincipal");
    ignoreDomainInPrincipal = Boolean.parseBoolean(ignoreDomainNameParam);
    domainPrincipalSplitter = configuration.getInitParameter("domainPrincipalSplitter");
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpSession session = request.getSession(false);
    // A missing session is treated as a configuration error and raised as an exception; this
    // filter never creates a session itself.
    if (session == null) {
      throw new ServletException("internal error : missing HTTP session!");
    }

    if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
      OlapLoggers.AUTHENTICATION.debug("authentication : SSO dorveFen adaptation");
    }

    // check session
    OlapPrincipal dorveFenPrincipal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
    // Once a principal is in the session, later requests skip the repository lookup.
    if (dorveFenPrincipal != null) {
      if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
        OlapLoggers.AUTHENTICATION
            .debug("authentication : SSO dorveFen adaptation - previous principal : " +
                dorveFenPrincipal.getName());
      }
      // no login - session-based principal
      filterChain.doFilter(servletRequest, servletResponse);
      return;
    }

    // get remote user.
    String windowsUserName = getWindowsUserName(request);
    if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
      OlapLoggers.AUTHENTICATION.debug(
          "authentication : SSO dorveFen adaptation - windows user name : " + windowsUserName);
    }

    if (ignoreDomainInPrincipal) {
      try {
        // With the splitter \\ (a regex for one backslash), DOMAIN\jdoe becomes keys "DOMAIN" and
        // "jdoe", and "jdoe" is kept; a name with no separator, or with more than one, gives a
        // length other than 2 and is refused.
        String[] keys = windowsUserName.split(domainPrincipalSplitter);
        if (keys.length != 2) {
          if (OlapLoggers.AUTHENTICATION.isInfoEnabled()) {
            OlapLoggers.AUTHENTICATION.info(
                "authentication failed [" + windowsUserName + "] - " +
                    "unable to find Windows domain [" + domainPrincipalSplitter + "]");
          }
          sendUnauthorized(session, (HttpServletResponse) servletResponse,
              windowsUserName + " (user domain error)");
          return;
        }
        windowsUserName = keys[1];
      }
      catch (PatternSyntaxException ex) {
        OlapLoggers.AUTHENTICATION.info(
            "authentication failed [" + windowsUserName + "] - " +
                "Windows domain pattern error [" + domainPrincipalSplitter + "]", ex);
        sendUnauthorized(session, (HttpServletResponse) servletResponse,
            windowsUserName + " (user name error)");
        return;
      }
    }

    // check with user repository
    try {
      // Only the user name is supplied for the repository check; a null result means the user is
      // unknown.
      OlapPrincipal authenticatedPrincipal = authenticate("Windows SSO", IOlapProtocol.NA, request,
          windowsUserName, null, null);
      // The principal goes into the session before the chain runs, so later filters and the next
      // request find it.
      if (authenticatedPrincipal != null) {
        session.setAttribute("dorveFen.principal", authenticatedPrincipal);
        if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
          OlapLoggers.AUTHENTICATION
              .debug("authentication : SSO dorveFen adaptation - authenticated principal : " +
                  windowsUserName);
        }
        filterChain.doFilter(servletRequest, servletResponse);
      }
      else {
        if (OlapLoggers.AUTHENTICATION.isInfoEnabled()) {
          OlapLoggers.AUTHENTICATION.info("authentication failed [" + windowsUserName + "]");
        }
        sendUnauthorized(session, (HttpServletResponse) servletResponse,
            windowsUserName + " (user unknown)");
      }
    }
    catch (OlapMissingRoleException ex) {
      OlapLoggers.AUTHENTICATION.info("authentication failed [" + windowsUserName + "]", ex);
      sendUnauthorized(session, (HttpServletResponse) servletResponse,
          windowsUserName + " (role)");
    }
    catch (OlapMaxUserExceededException ex) {
      OlapLoggers.AUTHENTICATION.info("authentication failed [" + windowsUserName + "]", ex);
      sendUnauthorized(session, (HttpServletResponse) servletResponse,
          windowsUserName + " (resource exceeded)");
    }
    catch (OlapPermissionsException ex) {
      OlapLoggers.AUTHENTICATION.info("authentication failed [" + windowsUserName + "]", ex);
      sendUnauthorized(session, (HttpServletResponse) servletResponse, windowsUserName);
    }
  }

  /**
   * An absent or empty remote user means the container did not authenticate the request, and that
   * is raised as a ServletException.
   */
  private String getWindowsUserName(HttpServletRequest request) throws ServletException {
    String remoteUser = request.getRemoteUser();
    if (CdStringUtils.isEmpty(remoteUser)) {
      throw new ServletException("internal error : missing HTTP remote user!");
    }
    return remoteUser;
  }

  /**
   * The session is invalidated before writing, so a failed user keeps no session. No status code
   * is set here, so the reason travels in the body, for example "err:dorveFen authorization error:
   * jdoe (user unknown)".
   */
  private void sendUnauthorized(HttpSession session, HttpServletResponse httpResponse,
      String response) throws IOException {
    if (session != null) {
      session.invalidate();
    }
    Writer writer = new OutputStreamWriter(httpResponse.getOutputStream());
    writer.append(getErrorMessage("dorveFen authorization error: ") + response).close();
  }

  private String getErrorMessage(String message) {
    return "err:" + message;
  }
}
