/*
 * Handles HTML form login. A request without a session principal is answered with a login page
 * read from disk and filled in, and a request carrying j_security_check is authenticated from
 * j_username and j_password. doInit resolves the login page file, checking it exists when the
 * runtime requires one, and reads the optional ic3demo user name. doFilter then chooses among
 * passing through, re-login, demo login and serving the page. Successful logins go through
 * onAuthenticationOk. Failures re-render the same page with a translated message and the escaped
 * user name. replyFile streams the page line by line, substituting $...$ placeholders.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.credentials.CdCredentials;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

/**
 * dorveFen HTTP FORM authentication.
 */
public class DorveFenFormAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
  /**
   * j_security_check attribute.
   */
  public static final String DORVEFEN_SECURITY_CHECK = "j_security_check";
  /**
   * j_username attribute.
   */
  public static final String DORVEFEN_USERNAME = "j_username";
  /**
   * j_password attribute.
   */
  public static final String DORVEFEN_PASSWORD = "j_password";

  private static final String UTF_8 = "UTF-8";
  private static final String CONTENT_TYPE_TEXT_HTML = "text/html";

  /**
   * Set once in doInit and read for every page reply; getLoginHtml refuses to serve if it is still
   * null.
   */
  private File loginPage;
  /**
   * Non-null only when the "ic3demo" init parameter is non-empty. It is the user name passed to
   * performDemoLogin, so it both enables demo logins and chooses who is logged in.
   */
  @Nullable
  private String ic3demo;

  @Override
  public void doInit(final DorveFenServerApplicationContext applicationContext, final FilterConfig configuration) throws ServletException {
    super.doInit(applicationContext, configuration);

    final String loginPageConfiguration = configuration.getInitParameter("loginPage");
    // An explicit "loginPage" wins, with variables substituted. Otherwise the page comes from the
    // UX install directory when UX is active, else from web/dorveFen.
    if ((loginPageConfiguration != null) && (!loginPageConfiguration.trim().isEmpty())) {
      final String value = CdConfigurationUtils.substVars(loginPageConfiguration);
      this.loginPage = new File(value);
    } else if (applicationContext.isUxActive()) {
      final File web = this.runtime.getInstallUxDirectory();
      this.loginPage = new File(web, "dorveFen_login.html");
    } else {
      final File web = new File(this.runtime.getInstallWebDirectory(), "dorveFen");
      this.loginPage = new File(web, "dorveFen_login.html");
    }
    // The file is checked only when the runtime requires a login page. Otherwise a missing file
    // surfaces later, when FileInputStream throws while a page is being served.
    if (this.runtime.requiresLoginPage() && (!this.loginPage.exists() || !this.loginPage.isFile())) {
      throw new ServletException("dorveFen HTTP FORM authentication filter error - invalid login page : " + this.loginPage.getAbsolutePath());
    }

    this.ic3demo = configuration.getInitParameter("ic3demo");
    if (CdStringUtils.isEmpty(this.ic3demo)) {
      this.ic3demo = null;
    }
  }

  @Override
  public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
    // The encodings are set before any getParameter call, because a request's character encoding
    // no longer applies once its parameters have been read. This lets j_username and j_password
    // decode as UTF-8.
    servletRequest.setCharacterEncoding(UTF_8);
    servletResponse.setCharacterEncoding(UTF_8);

    if (!(servletRequest instanceof HttpServletRequest request)) {
      return;
    }

    final HttpServletResponse response = (HttpServletResponse)servletResponse;
    final HttpSession session = request.getSession();

    if (session == null) {
      requestLogin(response);
      return;
    }

    final OlapPrincipal principal = (OlapPrincipal)session.getAttribute("dorveFen.principal");
    if (principal != null) {
      // Submitting the form while already logged in discards the old session, dropping its
      // principal and context, before logging in again.
      if (request.getParameter(DORVEFEN_SECURITY_CHECK) != null) {
        session.removeAttribute("dorveFenServer.sessionContext");
        session.invalidate();
        performLogin(request, response, filterChain);
      } else {
        filterChain.doFilter(request, response);
      }
    } else if (request.getParameter(DORVEFEN_SECURITY_CHECK) != null) {
      performLogin(request, response, filterChain);
    } else if ((this.ic3demo != null) && (request.getParameter("ic3demo") != null)) {
      performDemoLogin(request, response, filterChain, this.ic3demo);
    } else {
      requestLogin(response);
    }
  }

  private void performLogin(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
    final String userInformation = request.getParameter(DORVEFEN_USERNAME);
    // A blank name such as "  " counts as empty. Without anonymousLogon, a blank or null name
    // still goes to regular login.
    if (this.anonymousLogon && ((userInformation == null) || userInformation.trim().isEmpty())) {
      performAnonymousLogin(request, response, filterChain);
    } else {
      performRegularLogin(request, response, filterChain, userInformation);
    }
  }

  private void performAnonymousLogin(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
    try {
      final OlapPrincipal olapAuthenticatedPrincipal = createAuthenticatedAnonymousPrincipal("HTTP Form");
      onAuthenticationOk(request, response, filterChain, olapAuthenticatedPrincipal, false);
    } catch (final OlapPermissionsException ex) {
      OlapLoggers.AUTHENTICATION.warn("anonymous authentication failed", ex);
      // Unlike regular login, the page shows the exception's own localized message and leaves the
      // user field empty.
      requestLogin(response, ex.getLocalizedMessage(this.babylon), null);
    }
  }

  private void performRegularLogin(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain, @Nullable String userInformation) throws ServletException, IOException {
    final String password = request.getParameter(DORVEFEN_PASSWORD);
    // The password may be null when j_password is absent. authenticate receives the userName,
    // userPassword and userRole produced from the raw form input.
    final CdCredentials credentials = extractCredentials(userInformation, password);

    try {
      final OlapPrincipal authenticatedPrincipal = authenticate("HTTP Form", IOlapProtocol.NA, request, credentials.userName, credentials.userPassword, credentials.userRole);
      if (authenticatedPrincipal != null) {
        onAuthenticationOk(request, response, filterChain, authenticatedPrincipal, false);
      } else {
        // A null principal and a permission error produce the same "invalidLogin" page, and the
        // user field is pre-filled with what was typed.
        requestLogin(response, this.babylon.translate("invalidLogin"), userInformation);
      }
    } catch (final OlapPermissionsException ex) {
      OlapLoggers.AUTHENTICATION.warn("authentication failed", ex);
      requestLogin(response, this.babylon.translate("invalidLogin"), userInformation);
    }
  }

  private void performDemoLogin(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain, final String userName) throws ServletException, IOException {
    try {
      // The wrapper changes only getAuthType, to "IC3_DEMO". No password or role is passed, and
      // this is the only onAuthenticationOk call given true.
      final OlapPrincipal authenticatedPrincipal = authenticate("dorveFen Demo", IOlapProtocol.NA, new Ic3DemoRequestWrapper(request), userName, null, null);
      if (authenticatedPrincipal != null) {
        onAuthenticationOk(request, response, filterChain, authenticatedPrincipal, true);
      } else {
        requestLogin(response, this.babylon.translate("invalidLogin"), userName);
      }
    } catch (final OlapPermissionsException ex) {
      OlapLoggers.AUTHENTICATION.warn("authentication failed", ex);
      requestLogin(response, this.babylon.translate("invalidLogin"), userName);
    }
  }

  private void requestLogin(final HttpServletResponse response) throws IOException, ServletException {
    replyFile(response, getLoginHtml());
  }

  private void requestLogin(final HttpServletResponse response, final String error, final String userName) throws IOException, ServletException {
    replyFile(response, getLoginHtml(), error, userName);
  }

  private File getLoginHtml() throws ServletException {
    // Null only if doInit has not run or did not complete.
    if (this.loginPage == null) {
      throw new ServletException("dorveFen internal error (missing HTTP FORM login page).");
    }
    return this.loginPage;
  }

  private void replyFile(final HttpServletResponse response, final File file) throws IOException {
    replyFile(response, file, null, null);
  }

  private void replyFile(final HttpServletResponse response, final File file, @Nullable final String message, @Nullable final String userName) throws IOException {
    response.setContentType(CONTENT_TYPE_TEXT_HTML);
    final Writer out = response.getWriter();

    // The file is read as UTF-8 and closed in finally. The response writer is left open for the
    // container.
    final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = in.readLine()) != null) {
        // Relative js, css and images references are rewritten to absolute /dorveFen/ paths.
        // Otherwise they would resolve against the protected request URL and be answered with the
        // login page.
        line = line.replace("\"js/", "\"/dorveFen/js/");
        line = line.replace("'js/", "'/dorveFen/js/");
        line = line.replace("\"css/", "\"/dorveFen/css/");
        line = line.replace("'css/", "'/dorveFen/css/");
        line = line.replace("\"images/", "\"/dorveFen/images/");
        line = line.replace("'images/", "'/dorveFen/images/");

        // escapeHtml turns a typed name such as <b> into &lt;b&gt; before it is placed in the
        // page. A null name clears the placeholder.
        if (userName == null) {
          line = line.replace("$userValue$", "");
        } else {
          line = line.replace("$userValue$", StringEscapeUtils.escapeHtml(userName));
        }
        if (message != null) {
          line = line.replace("$message$", message);
          line = line.replace("$error-class$", "error");
        } else {
          // With no message, &nbsp; keeps the message element non-empty, and $error-class$ is
          // "error" only when a message is shown.
          line = line.replace("$message$", "&nbsp;");
          line = line.replace("$error-class$", "");
        }
        line = line.replace("$login-caption$", this.babylon.translate("login_DialogCaption"));
        line = line.replace("$username$", this.babylon.translate("login_UserName"));
        line = line.replace("$enter-username$", this.babylon.translate("login_UserName_Enter"));
        line = line.replace("$password-long$", "");
        line = line.replace("$username-long$", "");
        line = line.replace("$password$", this.babylon.translate("login_Password"));
        line = line.replace("$login-button$", this.babylon.translate("login_DialogButton"));
        // An empty form action submits to the current URL, so the posted form comes back through
        // this filter to the page that was requested.
        line = line.replace("$action$", "");

        // readLine strips line terminators, so "\n" is added back; a file with CRLF endings is
        // sent with LF only.
        out.write(line);
        out.write("\n");
      }
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Delegates every call to the wrapped request except getAuthType, which marks demo logins for
   * authenticate.
   */
  static class Ic3DemoRequestWrapper extends HttpServletRequestWrapper {
    public Ic3DemoRequestWrapper(final HttpServletRequest request) {
      super(request);
    }

    @Override
    public String getAuthType() {
      return "IC3_DEMO";
    }
  }
}
