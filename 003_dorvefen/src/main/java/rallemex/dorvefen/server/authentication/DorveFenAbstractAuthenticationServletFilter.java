/*
 * Base for the servlet filters that authenticate requests and keep the resulting principal in the
 * session attribute "dorveFen.principal". doInit must run first: it looks up the permissions
 * service and the authentication service in the servlet context, failing if either is missing, and
 * reads the anonymousLogon and gwtLogoutRedirectURL init parameters. Subclasses build principals
 * through the create and authenticate helpers, each of which runs the role check of the
 * permissions service, and then hand off to onAuthenticationOk. That method stores the principal
 * and either continues the chain or redirects. The GWT helpers produce the plain-text replies
 * written for the GWT endpoints.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.credentials.CdCredentials;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.filter.DorveFenAbstractServletFilter;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenAbstractAuthenticationServletFilter extends DorveFenAbstractServletFilter {
    protected final static String GWT_SECURITY_CHECK_LOGOUT = "j_security_check_logout";
    protected final static String GWT_SECURITY_CHECK_USER = "j_security_check_user";
    protected final static String GWT_SECURITY_CHECK = "j_security_check";
    protected final static String GWT_USERNAME = "j_username";
    protected final static String GWT_PASSWORD = "j_password";
    /**
     * A counter shared by every filter instance in the JVM. It gives auto principals distinct
     * names: auto-0, auto-1 and so on.
     */
    private static final AtomicLong UUID = new AtomicLong(0L);

    /**
     * A mutable static, so setting it changes the redirect behaviour of every instance of every
     * subclass at once.
     */
    public static boolean LOGIN_REDIRECT_ACTIVATED = false;

    protected IOlapPermissionsService rolePermissionsService;
    protected boolean anonymousLogon;
    @Nullable
    protected String gwtLogoutRedirectURL;
    private IOlapAuthenticationService authenticationService;
//--------------------------------------------------------------------------

    protected DorveFenAbstractAuthenticationServletFilter() {
    }
    protected static CdCredentials extractCredentials(@Nullable String userInformation, @Nullable String password) {
        // Passes the credential extraction straight to CdCredentials.
        return CdCredentials.extractCredentials(userInformation, password);
    }
    //--------------------------------------------------------------------------
    protected static String createUserRoleInformation(OlapPrincipal principal) {
        StringBuilder sb = new StringBuilder();
        // The result has the form name=role, for example user1=viewer. The GWT subclass sends it
        // after a user= prefix.
        sb.append(principal.getName()).append("=").append(principal.getRoleName());
        return sb.toString();
    }
    //--------------------------------------------------------------------------
    protected void onAuthenticationOk(HttpServletRequest request,
                                      HttpServletResponse response,
                                      FilterChain filterChain,
                                      OlapPrincipal principal, boolean demo) throws IOException, ServletException {
        // The principal is stored before any redirect, so the request that follows the redirect
        // finds it in the same session.
        request.getSession().setAttribute("dorveFen.principal", principal);
        OlapLoggers.AUTHENTICATION.info("[auth] FORM ok [" + demo + "]");
        // In demo mode the current request always continues down the chain, and no header or
        // redirect setting is looked at.
        if (demo) {
            filterChain.doFilter(request, response);
        } else {
            // A non-empty _ic3_rewritten header wins over the redirect flag, and its value is used
            // as the redirect target exactly as received.
            String _ic3_rewritten = request.getHeader("_ic3_rewritten");
            if (CdStringUtils.isNotEmpty(_ic3_rewritten)) {
                OlapLoggers.AUTHENTICATION.info("[auth] _ic3_rewritten [" + _ic3_rewritten + "]");
                response.sendRedirect(_ic3_rewritten);
            } else if (LOGIN_REDIRECT_ACTIVATED) {
                String queryString = request.getQueryString();
                if (CdStringUtils.isEmpty(queryString)) {
                    String url = request.getRequestURI();
                    OlapLoggers.AUTHENTICATION.info("[auth] (wo/ query string) redirect [" + url + "]");
                    response.sendRedirect(url);
                } else {
                    // The redirect target is rebuilt from the request path and query only, for
                    // example /olap/x?a=1, so the client asks for the same resource again, now
                    // with a session.
                    String url = request.getRequestURI() + "?" + queryString;
                    OlapLoggers.AUTHENTICATION.info("[auth] redirect [" + url + "]");
                    response.sendRedirect(url);
                }
            } else {
                filterChain.doFilter(request, response);
            }
        }
    }
    //--------------------------------------------------------------------------
    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
        ServletContext servletContext = configuration.getServletContext();
        // Both services are found through servlet context attributes that must be set up before
        // the filter starts. A missing one fails the filter's initialisation with a
        // ServletException.
        rolePermissionsService = (IOlapPermissionsService) servletContext.getAttribute("dorveFen.authorizationService");
        if (rolePermissionsService == null) {
            throw new ServletException("dorveFen internal error (missing role service).");
        }
        authenticationService = (IOlapAuthenticationService) servletContext.getAttribute("dorveFen.authenticationService");
        if (authenticationService == null) {
            throw new ServletException("dorveFen internal error (missing authentication service).");
        }
        anonymousLogon = initAnonymousLogon(configuration);
        gwtLogoutRedirectURL = initGwtLogoutRedirectURL(configuration);
    }
    //--------------------------------------------------------------------------
    protected boolean initAnonymousLogon(FilterConfig configuration) {
        String param = configuration.getInitParameter("anonymousLogon");
        // Only yes or true, in any letter case, turns it on. A missing parameter or any other
        // value leaves anonymous logon off.
        return param != null && (param.equalsIgnoreCase("yes") || param.equalsIgnoreCase("true"));
    }
    //--------------------------------------------------------------------------
    @Nullable
    protected String initGwtLogoutRedirectURL(FilterConfig configuration) {
        String param = configuration.getInitParameter("gwtLogoutRedirectURL");
        return param != null && param.length() > 0 ? param : null;
    }
    //--------------------------------------------------------------------------
    protected String gwt_getInvalidUsernamePassword() {
        // Gives the translated invalidLogin message with the same err: prefix that
        // gwt_getErrorMessage uses.
        String message = babylon.translate("invalidLogin");
        return "err:" + message;
    }
    //--------------------------------------------------------------------------
    protected String gwt_getErrorMessage(String message) {
        return "err:" + message;
    }
    //--------------------------------------------------------------------------
    protected OlapPrincipal createAuthenticatedAnonymousPrincipal(String authType) throws OlapPermissionsException {
        OlapAnonymousPrincipal user = new OlapAnonymousPrincipal();
        // checkUserRole may throw OlapPermissionsException. The exception propagates and no
        // principal is returned.
        rolePermissionsService.checkUserRole(user);
        user.setAuthType(authType);
        return user;
    }
    //--------------------------------------------------------------------------
    protected OlapPrincipal createAuthenticatedAutoPrincipal(@Nullable String roleName) throws OlapPermissionsException {
        OlapPrincipal user;
        // A non-empty role gives a regular principal with a fresh auto- name and no third
        // argument. A null or empty role falls back to an anonymous principal.
        if (!CdStringUtils.isEmpty(roleName)) {
            String userName = "auto-" + UUID.getAndIncrement();
            user = new OlapRegularPrincipal(userName, roleName, null);
        } else {
            user = new OlapAnonymousPrincipal();
        }
        rolePermissionsService.checkUserRole(user);
        user.setAuthType("Auto");
        return user;
    }
    //--------------------------------------------------------------------------
    protected OlapPrincipal createAuthenticatedPrintingPrincipal(DorveFenPrintJob job) throws OlapPermissionsException {
        OlapPrincipal user = job.getRequestingPrincipal();
        // The requesting principal is reused and also recorded on the job as the one that prints,
        // before the role check runs. Its auth type is left as it was.
        job.setPrintingPrincipal(user);
        rolePermissionsService.checkUserRole(user);
        return user;
    }
//--------------------------------------------------------------------------

    protected String getAuthenticationServiceName() {
        return authenticationService.getName();
    }
    //--------------------------------------------------------------------------
    protected boolean isSameUser(OlapPrincipal principal, String userName) {
        return authenticationService.isSameUser(principal, userName);
    }
    //--------------------------------------------------------------------------
    protected boolean assertPrincipal(HttpServletRequest request, OlapPrincipal principal) {
        return authenticationService.assertPrincipal(request, principal);
    }
    //--------------------------------------------------------------------------
    protected OlapPrincipal authenticate(String authType, IOlapProtocol protocol, HttpServletRequest request, @Nullable String username, @Nullable String password, @Nullable String roleName) throws OlapPermissionsException {
        // The anonymousLogon init setting is passed on to the service. If the service returns
        // null, the role check and the auth type are skipped and null is returned to the caller.
        OlapPrincipal principal = authenticationService.authenticate(protocol, request, anonymousLogon, username, password, roleName);
        if (principal != null) {
            principal = checkPrincipalRole(principal);
        }
        if (principal != null) {
            principal.setAuthType(authType);
        }
        return principal;
    }
    //--------------------------------------------------------------------------
    private OlapPrincipal checkPrincipalRole(OlapPrincipal principal) throws OlapPermissionsException {
        // Returns the same instance, or throws OlapPermissionsException if the role check rejects
        // it.
        rolePermissionsService.checkUserRole(principal);
        return principal;
    }
    //--------------------------------------------------------------------------
    public void destroy() {
    }
    //--------------------------------------------------------------------------
    protected void onGwtLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (gwtLogoutRedirectURL != null) {
            // The reply body is redirect= followed by the configured URL. Closing the writer also
            // closes the response output stream.
            Writer writer = new OutputStreamWriter(response.getOutputStream());
            writer.append("redirect=").append(gwtLogoutRedirectURL).close();
        }
    }
}
