/*
 * Servlet filter that passes an api request on only when an existing HTTP session holds a
 * principal under dorveFen.principal. Otherwise it writes a UX error reply instead of calling the
 * rest of the chain. No session is created here, so a request without a session always gets the
 * error reply.
 */
package rallemex.dorvefen.ux.processor.servlet;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenAbstractAuthenticationServletFilter;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxErrorReplyPayload;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyStatus;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UxApiDefaultAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse servletResponse, FilterChain chain) throws ServletException, IOException {
        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // getSession(false) keeps the filter from creating a session for unauthenticated callers.
        final HttpSession session = httpServletRequest.getSession(false);
        if (session != null) {
            OlapPrincipal dorveFenPrincipal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
            if (dorveFenPrincipal != null) {
                // The guard avoids building the message string when debug logging is off.
                if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
                    OlapLoggers.AUTHENTICATION.debug("[UX] (ux-api) [" + dorveFenPrincipal.getName() + "] [" + dorveFenPrincipal.getRoleName() + "]");
                }
                // Returning right after passing the request on keeps the not-authorized reply from
                // also being written.
                chain.doFilter(request, servletResponse);
                return;
            }
        }

        final HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        replyNotAuthUxApi(httpServletRequest, httpServletResponse);
    }

    /**
     * Builds an ERROR-status reply carrying the NOT_AUTHORIZED_REFRESH code and writes it in
     * English in the UX API format. It is static and protected, so subclasses can send the same
     * reply.
     */
    protected static void replyNotAuthUxApi(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        UxPayloadReply reply = new UxPayloadReply(UxReplyStatus.ERROR, new UxErrorReplyPayload(UxErrorCode.NOT_AUTHORIZED_REFRESH.getValue(), "not authorized (please refresh your browser)"));
        reply.writeResponse(UxBabylonService.ENGLISH(UxApi.UX), req, rsp, UxApi.UX);
    }
}
