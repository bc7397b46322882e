/*
 * Authenticates each HTTP request by reusing the principal stored in the session under
 * "dorveFen.principal", or by creating one. A new principal is a fixed-role public-asset principal
 * when publicAssetsRole is set and the path is not private; otherwise it comes from the base
 * class's "Token" authentication. doInit must run first to load the two settings. In session-less
 * mode a request that arrives with a session is rejected, and the session is invalidated after the
 * chain returns for session-less and public-asset requests. Requests that are not HTTP are dropped
 * without calling the chain.
 */
package rallemex.dorvefen.server.authentication.passthrough;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.http.OlapHttpUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapPublicAssetPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenAbstractAuthenticationServletFilter;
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
 * Filter that expects an outer layer to have authenticated the caller and builds the dorveFen
 * principal from a token, optionally letting public assets through under a fixed role.
 */
public class DorveFenPassthroughAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
    /**
     * True only for "yes" or "true" in any letter case; an absent or other value means false.
     */
    private boolean sessionLess;
    /**
     * Null disables public-asset handling; an empty configured value is turned into null.
     */
    @Nullable
    private String publicAssetsRole;

    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);

        String sessionLessV = configuration.getInitParameter("sessionLess");
        sessionLess = sessionLessV != null
            && (sessionLessV.equalsIgnoreCase("yes") || sessionLessV.equalsIgnoreCase("true"));

        publicAssetsRole = configuration.getInitParameter("publicAssetsRole");
        if (CdStringUtils.isEmpty(publicAssetsRole)) {
            publicAssetsRole = null;
        }

        if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
            OlapLoggers.AUTHENTICATION.debug("[auth] passthrough : configured [sessionLess:" + sessionLess + "]");
            OlapLoggers.AUTHENTICATION.debug("[auth] passthrough : configured [publicAssetsRole:" + publicAssetsRole + "]");
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Returns without calling the chain, so no later filter or servlet sees a request that is
        // not HTTP.
        if (!(servletRequest instanceof HttpServletRequest)) {
            return;
        }
        if (!(servletResponse instanceof HttpServletResponse)) {
            return;
        }

        doFilter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse, filterChain);
    }

    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        IOlapProtocol protocol = setupProtocol(request);

        // Sessions are invalidated at the end of every session-less request, so a session that
        // already exists here did not come from this filter and is refused.
        if (sessionLess) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
                String info = (principal != null ? " principal: " + principal.logInfo() : "");
                OlapLoggers.AUTHENTICATION.error("[auth] ic3 unexpected existing session in session-less mode [" + session.getId() + "]" + info);

                replyAuthenticationFailed(request, response, protocol, "unexpected existing session in session-less mode");
                return;
            }
        }

        // Creates the session if none exists, so the principal can be stored for the rest of the
        // chain. In session-less mode this session is always new, so the principal is null and the
        // authenticate branch runs.
        HttpSession session = request.getSession();
        OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");

        // With publicAssetsRole "viewer", servlet path /dorveFen/doc and pathInfo
        // /ic3-reporting/app/index.html are not private, so the request is treated as public.
        boolean isPublicAsset = (publicAssetsRole != null) && !isPrivateAsset(request);

        if (principal != null) {
            doFilter(request, response, filterChain, session, protocol, principal, !isPublicAsset);
        }
        else {
            doFilter(request, response, filterChain, session ,protocol, isPublicAsset);
        }
    }

    /**
     * Paths under /dorveFen/doc are private except the reporting app itself; API, GVI, UX-API and
     * the local reporting app under /dorveFen/report always need a real principal.
     */
    protected boolean isPrivateAsset(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        @Nullable String pathInfo = request.getPathInfo();
        if (servletPath.startsWith("/dorveFen/doc")) {
            // A null pathInfo, meaning the /dorveFen/doc root itself, counts as public.
            return (pathInfo != null) && !pathInfo.startsWith("/ic3-reporting/app/");
        }
        return servletPath.startsWith("/dorveFen/ux-api")
            || servletPath.startsWith("/dorveFen/gvi")
            || servletPath.startsWith("/dorveFen/api")
            || ((servletPath.startsWith("/dorveFen/report")) &&
                (pathInfo != null) && pathInfo.startsWith("/ic3-reporting/app-local/"));
    }

    /**
     * When assertPrincipal is false, which is the public-asset case, a stored principal passes
     * through unchecked. Otherwise the base assertPrincipal compares it with the request, and a
     * mismatch gets a failure reply without calling the chain.
     */
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain,
                            HttpSession session, IOlapProtocol protocol,
                            OlapPrincipal principal, boolean assertPrincipal) throws IOException, ServletException {
        OlapLoggers.AUTHENTICATION.debug("[auth] ic3 principal " + principal.logInfo() + " already in session");

        if (assertPrincipal && !assertPrincipal(request, principal)) {
            OlapLoggers.AUTHENTICATION.error("[auth] ic3 principal inconsistency (wrong session)");
            OlapHttpUtils.logINFO(OlapLoggers.AUTHENTICATION, request);

            replyAuthenticationFailed(request, response, protocol, "principal inconsistency (wrong session)");
        }
        else {
            doChain(request, response, filterChain);
        }
    }

    /**
     * A null principal from authenticate gets a plain authentication-failed reply, while a
     * permissions exception gets its own reply. Neither case reaches the chain.
     */
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain,
                            HttpSession session, IOlapProtocol protocol, boolean isPublicAsset) throws IOException, ServletException {
        try {
            OlapPrincipal principal;
            if (isPublicAsset) {
                principal = new OlapPublicAssetPrincipal(publicAssetsRole);
            }
            else {
                principal = authenticate("Token",
                    protocol, request,
                    null,
                    null,
                    null
                );
            }

            if (principal != null) {
                session.setAttribute("dorveFen.principal", principal);

                OlapLoggers.AUTHENTICATION.debug("[auth] ic3 " + (isPublicAsset ? "public " : "") + "principal authenticated and set to session [" + session.getId() + "]");

                doChain(request, response, filterChain);
            }
            else {
                replyAuthenticationFailed(request, response, protocol, null);
            }
        }
        catch (OlapPermissionsException ex) {
            replyNotAuthPermsError(request, response, protocol, ex);
        }
        finally {
            // The finally block runs after the chain returns or after an error reply, so in these
            // modes the session lasts for this one request only. Exceptions thrown by the chain
            // still propagate after the invalidation.
            if (sessionLess || isPublicAsset) {
                // invalidate session
                try {
                    session.invalidate();
                } catch (IllegalStateException ex) {
                    // already invalidated
                }

                OlapLoggers.AUTHENTICATION.debug("[auth] ic3 public principal: invalidated session [" + session.getId() + "]");
            }
        }
    }

    private void doChain(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // The marker is set before the chain runs, so code further down can tell that this session
        // will be dropped when the request ends.
        if (sessionLess) {
            // mark the session as session-less
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.setAttribute("dorveFenServer.sessionContext.sessionLess", true);
            }
        }
        filterChain.doFilter(request, response);
    }
}
