/*
 * Authenticates requests made on behalf of print jobs. doFilter takes a job UUID from the first
 * non-empty path segment and looks it up as an executing job in the print service from the
 * application context. In-browser jobs need the existing session principal to be the very object
 * that requested the job. Other jobs must come from a remote address allowed by the
 * assertFromLocalhost mode read in doInit, and then either reuse the session principal or log in a
 * printing principal bound to the job. Every rejection sends 403, and some also invalidate the
 * session.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintPrincipal;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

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

public class DorveFenPrintingAuthenticationServletFilter
    extends DorveFenAbstractAuthenticationServletFilter {

  private static final String IGNORE = "ignore";
  private static final String LOCALHOST = "localhost";
  /**
   * One of three modes: LOCALHOST accepts only loopback addresses, IGNORE skips the address check,
   * and any other value must equal the remote address string exactly. It stays LOCALHOST until
   * doInit runs.
   */
  private String assertFromLocalhost = LOCALHOST;

  public DorveFenPrintingAuthenticationServletFilter() {
  }

  @Override
  public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration)
      throws ServletException {
    super.doInit(applicationContext, configuration);
    String param = configuration.getInitParameter("assertFromLocalhost");
    if (param == null || CdStringUtils.isEmpty(param) || param.equals(LOCALHOST)) {
      assertFromLocalhost = LOCALHOST;
    }
    else {
      if (param.equals(IGNORE)) {
        assertFromLocalhost = IGNORE;
      }
      else {
        assertFromLocalhost = param;
      }
    }

    OlapLoggers.PRINT.info("[printing] Print Service Servlet Configuration");
    OlapLoggers.PRINT.info("[printing]   assertFromLocalhost : " + assertFromLocalhost);
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT
          .debug("[printing] (filter) received printing request : " + request.getRequestURI());
    }
    // The UUID is checked first, so a request without one is refused before the application
    // context is consulted.
    String jobUUID = extractJobUUID(request);
    if (jobUUID == null) {
      OlapLoggers.PRINT.debug("[printing] (filter) printing request refused (missing job UUID)");
      response
          .sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : missing job UUID.");
      return;
    }

    DorveFenServerApplicationContext applicationContext = DorveFenServerApplicationContext
        .getApplicationContext(request.getServletContext());
    DorveFenPrintService printService = applicationContext.getPrintService();
    if (printService == null) {
      OlapLoggers.PRINT
          .debug("[printing] (filter) printing request refused (print service disabled)");
      response
          .sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : print service disabled.");
      return;
    }

    // Only executing jobs are returned, so a finished or unknown UUID gives null and is refused.
    DorveFenPrintJob job = printService.getExecutingJob(jobUUID);
    if (job == null) {
      OlapLoggers.PRINT.debug("[printing] (filter) printing request refused (unknown job)");
      response
          .sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : unknown job.");
      return;
    }

    // In-browser jobs are tied to the user's own session; all others are checked by remote address
    // and get a print session.
    if (job.isInBrowser()) {
      doFilterPrintInBrowser(request, response, filterChain, job);
    }
    else {
      doFilterPrint(request, response, filterChain, job);
    }
  }

  private void doFilterPrintInBrowser(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain, DorveFenPrintJob job) throws IOException, ServletException {
    // getSession(false) means a refused in-browser request never creates a session.
    HttpSession session = request.getSession(false);
    if (session == null) {
      OlapLoggers.PRINT.debug(
          "[printing] (filter) printing-in-browser request refused (user not logged)");
      response
          .sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : user not logged.");
      return;
    }

    OlapPrincipal principal = (OlapPrincipal) session
        .getAttribute("dorveFen.principal");
    if (principal == null) {
      OlapLoggers.PRINT
          .debug("[printing] (filter) printing-in-browser request refused (missing user)");
      response
          .sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : missing user.");
      return;
    }

    OlapPrincipal requestingPrincipal = job.getRequestingPrincipal();
    // This compares references: the session principal must be the same instance the job recorded
    // as its requester, not merely an equal one.
    if (principal != requestingPrincipal) {
      OlapLoggers.PRINT
          .debug( "[printing] (filter) printing-in-browser request refused (inconsistent user)");
      response
          .sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : inconsistent user.");
      return;
    }

    // The requester is recorded as the printing principal before the chain runs.
    job.setPrintingPrincipal(requestingPrincipal);
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] (filter) printing-in-browser request accepted");
    }
    filterChain.doFilter(request, response);
  }

  private void doFilterPrint(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain, DorveFenPrintJob job) throws IOException, ServletException {
    String remoteAddr = request.getRemoteAddr();
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] (filter) printing request from [" + remoteAddr + "]");
    }
    // The IGNORE mode skips both branches below and goes straight to the session handling.
    if (!IGNORE.equals(assertFromLocalhost)) {
      if (LOCALHOST.equals(assertFromLocalhost)) {
        if (!remoteAddr.equals("127.0.0.1") && // IPv4 loopback ipAddress
            !remoteAddr.equals("::1") && // IPv6 loopback ipAddress
            !remoteAddr.equals("0:0:0:0:0:0:0:1") && // full notation
            !remoteAddr.equals("[::1]") && // IPv6 loopback with brackets
            !remoteAddr.equals("[0:0:0:0:0:0:0:1]")) { // full notation with brackets
          if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug(
                "[printing] (filter) printing request refused (not from localhost) ["
                    + remoteAddr + "]");
          }
          response
              .sendError(HttpServletResponse.SC_FORBIDDEN,
                  "Printing authentication error : unauthorized host.");
          return;
        }
      }
      else {
        // This is a plain string comparison with getRemoteAddr; the configured value is not parsed
        // or resolved.
        if (!remoteAddr.equals(assertFromLocalhost)) {
          if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT
                .debug("[printing] (filter) printing request refused (not from [" +
                    assertFromLocalhost + "]) [" + remoteAddr + "]");
          }
          response.sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : unauthorized host.");
          return;
        }
      }
    }

    // here the request comes from an allowed host

    HttpSession session = request.getSession();
    // Unlike the in-browser path, getSession() above creates a session when none exists, so the
    // first request from an allowed host gets one and performLogin can store the principal in it.
    OlapPrincipal principal = (OlapPrincipal) session
        .getAttribute("dorveFen.principal");
    // No principal means this session has not yet been used for printing, so performLogin decides
    // whether the job may start.
    if (principal == null) {
      performLogin(request, response, filterChain, session, job);
    }
    else {
      // A printing principal is bound to one job UUID, so reusing its session for another job is
      // refused and the session dropped; other principal types continue without a UUID check.
      if ((principal instanceof DorveFenPrintPrincipal)) {
        DorveFenPrintPrincipal printPrincipal = ((DorveFenPrintPrincipal) principal);
        if (!printPrincipal.getJobUUID().equals(job.getUuid())) {
          if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] (filter) printing request refused (principal mismatch ["
                + printPrincipal.getJobUUID() + "][" + job.getUuid() + "])");
          }
          response.sendError(HttpServletResponse.SC_FORBIDDEN,
              "Printing authentication error : principal mismatch ["
                  + printPrincipal.getJobUUID() + "][" + job.getUuid() + "].");
          // The session is invalidated after the error is sent, so the mismatched principal cannot
          // be presented again.
          session.invalidate();
          return;
        }
      }

      if (OlapLoggers.PRINT.isDebugEnabled()) {
        OlapLoggers.PRINT
            .debug("[printing] (filter) printing request accepted " + principal.logInfo());
      }
      filterChain.doFilter(request, response);
    }
  }

  @Nullable
  private static String extractJobUUID(HttpServletRequest request) {
    // For example, "/abc-123/page" splits into "", "abc-123" and "page", and "abc-123" is
    // returned; a path with no non-empty segment returns null.
    String pathInfo = request.getPathInfo();
    if (pathInfo == null || pathInfo.isEmpty()) {
      return null;
    }

    String jobUUID = null;
    String[] split = pathInfo.split("/");
    if (split != null && split.length > 0) {
      for (int ii = 0; ii < split.length; ii++) {
        String str = split[ii];
        if (str != null && !str.isEmpty()) {
          jobUUID = str;
          break;
        }
      }
    }

    return jobUUID;
  }

  private void performLogin(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain, HttpSession session, DorveFenPrintJob job) throws IOException,
      ServletException {
    try {
      String action = request.getParameter("action");
      // A print session starts only for the actions printReport or printTestPage, or when the job
      // reports isMF; any other first request is refused and its new session invalidated.
      if ("printReport".equals(action) || "printTestPage".equals(action) || job.isMF()) {
        // createAuthenticatedPrintingPrincipal may throw OlapPermissionsException, which the catch
        // below turns into 403.
        OlapPrincipal principal = createAuthenticatedPrintingPrincipal(job);
        session.setAttribute("dorveFen.principal", principal);
        // The job receives the session after the principal has been stored in it.
        job.attachHttpSession(session);
        if (OlapLoggers.PRINT.isDebugEnabled()) {
          OlapLoggers.PRINT
              .debug("[printing] printing request accepted (authenticated) " + principal.logInfo());
        }
        filterChain.doFilter(request, response);
      }
      else {
        if (OlapLoggers.PRINT.isDebugEnabled()) {
          OlapLoggers.PRINT.debug(
              "[printing] (filter) printing request refused (unexpected command/parameters)");
        }
        response
            .sendError(HttpServletResponse.SC_FORBIDDEN,
                "Printing authentication error : unexpected command/parameters.");
        session.invalidate();
      }
    }
    catch (OlapPermissionsException ex) {
      // Permission failures are logged as warnings, and their message is echoed in the 403 error
      // text.
      OlapLoggers.AUTHENTICATION.warn("Printing authentication failed", ex);
      response.sendError(HttpServletResponse.SC_FORBIDDEN,
          "Printing authentication error : " +
              ex.getMessage());
      session.invalidate();
    }
  }
}
