/*
 * Handles the GVI logout action and passes every other HTTP request down the chain unchanged. When
 * the action parameter names logout, doFilter logs the session principal and writes an empty GVI
 * data table reply for JSON or JSONP callers. It then ends the server session through the context
 * stored under "dorveFenServer.sessionContext". A logout request is never forwarded, so this
 * filter produces the whole response for it.
 */
package rallemex.dorvefen.server.authentication;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.OutputType;

import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;
import rallemex.dorvefen.ux.admin.queries.runtime.sessions.UxSessionLogoutQuery;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DorveFenGviLogoutAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests return here without a response and without reaching the rest of the
        // chain.
        if (!(servletRequest instanceof HttpServletRequest)) return;

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        final HttpSession session = request.getSession();

        final String action = request.getParameter(GviConstants.Param.action.name());
        if (GviConstants.Action.logout.name().equals(action)) {
            // The principal is read only for the log line; a missing one logs an empty name, as in
            // "GVI authentication logout []".
            final OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
            if (OlapLoggers.AUTHENTICATION.isInfoEnabled()) {
                OlapLoggers.AUTHENTICATION.info("GVI authentication logout [" + (principal == null ? "" : principal.getName()) + "]");
            }

            DataSourceParameters dsParams = null;
            try {
                // A parse failure is swallowed and leaves dsParams null, which skips the reply
                // body below but still runs the logout.
                dsParams = GviQueryParser.createDataSourceParametersFromRequest(request);
            } catch (DataSourceException ignored) {
            }

            // Only JSON and JSONP output get a data table body; any other output type, or
            // unparsable parameters, leaves the response untouched here.
            if (dsParams != null && (dsParams.getOutputType() == OutputType.JSON || dsParams.getOutputType() == OutputType.JSONP)) {
                final GviResponse result = new GviDataTableResponse(IOlapCancellingContext.NOP, dsParams, null);
                // The reply is written before the server session is logged out, so it has already
                // gone out if the logout step below throws.
                result.writeResponse(request, response, babylon);
            }

            final DorveFenServerSessionContext sessionContext = (DorveFenServerSessionContext) session.getAttribute("dorveFenServer.sessionContext");
            // Without a session context there is nothing to log out, and the HTTP session itself
            // is left as it is.
            if (sessionContext != null) {
                final String sessionId = sessionContext.getSessionId();
                UxSessionLogoutQuery.logout(sessionContext, sessionId);
            }

            // Returning without calling the chain means no later filter or servlet sees a logout
            // request.
            return;
        }

        filterChain.doFilter(request, servletResponse);
    }
}
