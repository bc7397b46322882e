/*
 * Implements HTTP Basic login. A request whose session has no principal is authenticated from its
 * Authorization header, and a successful principal is cached in the session under
 * "dorveFen.principal" so later requests skip the header. doFilter takes one of three paths:
 * credentials go to performLogin; no header with anonymousLogon set goes to performAnonymousLogin;
 * otherwise requestLogin sends a 401 challenge naming realm. A malformed header, a null principal
 * or a permission error all end in that same challenge rather than an error page.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.credentials.CdCredentials;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpHeader;
import org.jetbrains.annotations.Nullable;

/**
 * dorveFen implementation of HTTP Basic authentication Servlet Filter.
 */
public class DorveFenBasicAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {

  /**
   * This is the realm sent in the WWW-Authenticate challenge. It defaults to "dorveFen" when the
   * parameter is empty.
   */
  private String realm;

  @Override
  public void doInit(final DorveFenServerApplicationContext applicationContext, final FilterConfig configuration) throws ServletException {
    super.doInit(applicationContext, configuration);

    this.realm = configuration.getInitParameter("realm");
    if (CdStringUtils.isEmpty(this.realm)) {
      this.realm = "dorveFen";
    }
  }

  @Override
  public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
    throws IOException, ServletException {
    if (!(servletRequest instanceof HttpServletRequest request)) {
      return;
    }

    final HttpServletResponse response = (HttpServletResponse)servletResponse;
    final HttpSession session = request.getSession();
    OlapPrincipal principal = (OlapPrincipal)session.getAttribute("dorveFen.principal");
    if (principal != null) {
      filterChain.doFilter(request, servletResponse);
    } else {
      final CdCredentials credentials;
      try {
        credentials = getCredentials(request);
      } catch (final IllegalArgumentException | StringIndexOutOfBoundsException ex) {
        requestLogin(request, response);
        return;
      }
      // Null here means the Authorization header was missing or empty, so anonymous login is tried
      // only when the client sent nothing at all.
      if (credentials != null) {
        performLogin(request, response, filterChain, credentials);
      } else if (this.anonymousLogon) {
        performAnonymousLogin(request, response, filterChain);
      } else {
        requestLogin(request, (HttpServletResponse) servletResponse);
      }
    }
  }

  @Nullable
  private CdCredentials getCredentials(final HttpServletRequest request) throws IOException, ServletException {
    String credentials = request.getHeader(HttpHeader.AUTHORIZATION.asString());
    if (CdStringUtils.isEmpty(credentials)) {
      return null;
    }
    // Drops the scheme word: "Basic dXNlcjpwdw==" becomes "dXNlcjpwdw==". With no space, indexOf
    // returns -1 and the whole header is kept.
    credentials = credentials.substring(credentials.indexOf(' ') + 1);
    // ISO-8859-1 maps each decoded byte to exactly one char, so no byte sequence can fail to
    // decode.
    credentials = new String(Base64.getDecoder().decode(credentials), StandardCharsets.ISO_8859_1);
    // The split is at the first colon, so a password may contain colons: "bob:a:b" gives user
    // "bob" and password "a:b".
    final int semiColonPos = credentials.indexOf(':');
    final String userInformation = credentials.substring(0, semiColonPos);
    final String password = credentials.substring(semiColonPos + 1);
    return extractCredentials(userInformation, password);
  }

  private void performLogin(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain, final CdCredentials credentials) throws IOException, ServletException {
    try {
      // The user name, password and role fields come from extractCredentials. Both a null result
      // and an OlapPermissionsException lead back to the 401 challenge, and the exception is also
      // logged.
      final OlapPrincipal authenticatedPrincipal = authenticate("HTTP Basic", IOlapProtocol.NA, request, credentials.userName, credentials.userPassword, credentials.userRole);
      if (authenticatedPrincipal != null) {
        final HttpSession session = request.getSession();
        // The principal is stored before the chain runs, so later requests on this session take
        // the cached-principal branch in doFilter.
        session.setAttribute("dorveFen.principal", authenticatedPrincipal);
        filterChain.doFilter(request, response);
      } else {
        requestLogin(request, response);
      }
    } catch (final OlapPermissionsException ex) {
      OlapLoggers.AUTHENTICATION.warn("authentication failed", ex);
      requestLogin(request, response);
    }
  }

  private void performAnonymousLogin(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws IOException, ServletException {
    try {
      final HttpSession session = request.getSession();
      // The anonymous principal is cached exactly like an authenticated one, so the client is not
      // asked for a header again on this session.
      session.setAttribute("dorveFen.principal", createAuthenticatedAnonymousPrincipal("HTTP Basic"));
      filterChain.doFilter(request, response);
    } catch (final OlapPermissionsException ex) {
      OlapLoggers.AUTHENTICATION.warn("anonymous authentication failed", ex);
      requestLogin(request, response);
    }
  }

  private void requestLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    // The header must be set before sendError commits the response. With realm "dorveFen" the
    // client receives: Basic realm="dorveFen".
    response.setHeader(HttpHeader.WWW_AUTHENTICATE.asString(), "Basic realm=\"" + this.realm + "\"");
    response.sendError(401);
  }
}
