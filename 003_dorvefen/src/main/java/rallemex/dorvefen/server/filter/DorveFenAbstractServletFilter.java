/*
 * Base servlet filter that binds to the server's shared application context and turns
 * authentication and authorization failures into replies suited to the calling protocol. init
 * fetches the context from the servlet context, replaces the localizer with one for the engine
 * locale, stores the runtime and then calls the doInit hook. setupProtocol maps a request's
 * servlet path to a protocol. The reply methods then log the failure, build a GviError and send
 * either a GVI response or an escaped HTML 403 page. doFilter is not defined here, so concrete
 * subclasses supply it.
 */
package rallemex.dorvefen.server.filter;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.OutputType;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapMaxUserExceededException;
import rallemex.dorvefen.pub.authorization.OlapMissingRoleException;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public abstract class DorveFenAbstractServletFilter implements Filter {

    /**
     * Starts as the English localizer so replies have messages even before init runs; init then
     * replaces it with one for the engine locale.
     */
    protected OlapBabylonService babylon;
    /**
     * Stays null until init has run successfully.
     */
    protected OlapRuntime runtime;

    protected DorveFenAbstractServletFilter() {
        this.babylon = OlapBabylonService.ENGLISH;
    }

    /**
     * {@inheritDoc}
     */
    public void init(final FilterConfig configuration) throws ServletException {
        final ServletContext servletContext = configuration.getServletContext();
        // The application context must already be stored under this attribute when filters start.
        // If it is absent, init fails with a ServletException, and babylon, runtime and doInit are
        // left untouched.
        final DorveFenServerApplicationContext applicationContext = (DorveFenServerApplicationContext) servletContext.getAttribute("dorveFenServer.applicationContext");
        if (applicationContext == null) {
            throw new ServletException("dorveFen internal error (missing application context).");
        }
        this.babylon = new OlapBabylonService(applicationContext.getOlapEngineLocale());
        this.runtime = applicationContext.getRuntime();

        // doInit runs last so that subclasses see babylon and runtime already set.
        doInit(applicationContext, configuration);
    }

    /**
     * The default hook does nothing; subclasses override it for their own setup and may fail
     * startup by throwing a ServletException.
     */
    protected void doInit(final DorveFenServerApplicationContext applicationContext, final FilterConfig configuration) throws ServletException {
        // nop
    }

    /**
     * setupProtocol
     *
     * @param request the request
     * @return the protocol
     */
    protected static IOlapProtocol setupProtocol(final HttpServletRequest request) {
        // Prefixes are tested in the order written and the first match wins. For example,
        // "/dorveFen/gvi/query" gives GVI and "/dorveFen/report/x" gives DOC. An empty path, or
        // one matching no prefix, gives NA.
        String servletPath = request.getServletPath();
        if (CdStringUtils.isNotEmpty(servletPath)) {
            if (servletPath.startsWith("/dorveFen/service.gwt")) {
                return IOlapProtocol.GWT;
            }
            if (servletPath.startsWith("/dorveFen/xmla")) {
                return IOlapProtocol.XMLA;
            }
            if (servletPath.startsWith("/dorveFen/gvi")) {
                return IOlapProtocol.GVI;
            }
            if (servletPath.startsWith("/dorveFen/doc") || servletPath.startsWith("/dorveFen/report")) {
                return IOlapProtocol.DOC;
            }
            if (servletPath.startsWith("/dorveFen/console") || servletPath.startsWith("/dorveFen/ux-api")) {
                return IOlapProtocol.UX_API;
            }
            if (servletPath.startsWith("/dorveFen/api")) {
                return IOlapProtocol.REST_API;
            }
        }
        return IOlapProtocol.NA;
    }

    /**
     * replyAuthenticationFailed
     *
     * @param request  the request
     * @param response the response
     * @param protocol the protocol
     * @throws IOException IOException
     */
    protected void replyAuthenticationFailed(final HttpServletRequest request, final HttpServletResponse response, final IOlapProtocol protocol, @Nullable final String details) throws IOException {
        // Details are appended to the log line only when given. No user name is known at this
        // point, so the literal "n/a" is passed as the user.
        OlapLoggers.AUTHENTICATION.error("[auth] authentication failed [" + protocol + "]" + (details != null ? " " + details : ""));
        GviError error = new GviError(GviErrorCode.NOT_AUTH_USER, "n/a", protocol);
        // GVI callers get a GVI-shaped reply; every other protocol gets an HTML 403 page with the
        // localized message.
        switch (protocol) {
            case GVI:
                replyNotAuthGvi(request, response, "n/a", error);
                break;
            default:
                replyForbiddenPage(response, error.asMessage(babylon));
                break;
        }
    }

    /**
     * replyNotAuthPermsError
     *
     * @param request  the request
     * @param response the response
     * @param protocol the protocol
     * @param ex       the error
     * @throws IOException IOException
     */
    protected void replyNotAuthPermsError(final HttpServletRequest request, final HttpServletResponse response, final IOlapProtocol protocol, final OlapPermissionsException ex) throws IOException {
        // The two specific exception subtypes get their own error codes and carry the exception's
        // localized text. Any other permissions error falls back to the generic NOT_AUTH_USER
        // code, with the user name taken from the exception.
        if (ex instanceof OlapMissingRoleException) {
            replyNotAuthMissingRole(request, response, protocol, (OlapMissingRoleException) ex);
        }
        else if (ex instanceof OlapMaxUserExceededException) {
            replyNotAuthMaxUserExceeded(request, response, protocol, (OlapMaxUserExceededException) ex);
        }
        else {
            OlapLoggers.AUTHENTICATION.error("[auth] authentication failed [" + protocol + "] permissions error", ex);
            GviError error = new GviError(GviErrorCode.NOT_AUTH_USER, ex.getUserName(), protocol);
            switch (protocol) {
                case GVI:
                    replyNotAuthGvi(request, response, ex.getUserName(), error);
                    break;
                default:
                    replyForbiddenPage(response, error.asMessage(babylon));
                    break;
            }
        }
    }

    /**
     * replyNotAuthMissingRole
     *
     * @param request  the request
     * @param response the response
     * @param protocol the protocol
     * @param ex       the error
     * @throws IOException IOException
     */
    protected void replyNotAuthMissingRole(final HttpServletRequest request, final HttpServletResponse response, final IOlapProtocol protocol, final OlapMissingRoleException ex) throws IOException {
        OlapLoggers.AUTHENTICATION.error("[auth] authorization failed [" + protocol + "] missing role", ex);
        // Unlike the generic case, the exception's own message, localized through babylon, is
        // attached to the error as extra detail.
        GviError error = new GviError(GviErrorCode.NOT_AUTH_ROLE_MISSING, ex.getUserName(), protocol, ex.getLocalizedMessage(babylon));
        switch (protocol) {
            case GVI:
                replyNotAuthGvi(request, response, ex.getUserName(), error);
                break;
            default:
                replyForbiddenPage(response, error.asMessage(babylon));
                break;
        }
    }

    /**
     * replyNotAuthMaxUserExceeded
     *
     * @param request  the request
     * @param response the response
     * @param protocol the protocol
     * @param ex       the error
     * @throws IOException IOException
     */
    protected void replyNotAuthMaxUserExceeded(final HttpServletRequest request, final HttpServletResponse response, final IOlapProtocol protocol, final OlapMaxUserExceededException ex) throws IOException {
        OlapLoggers.AUTHENTICATION.error("[auth] authorization failed [" + protocol + "] max. user exceeded", ex);
        // Same shape as the missing role reply, but with the user count code, so clients can tell
        // a full role apart from a missing one.
        GviError error = new GviError(GviErrorCode.NOT_AUTH_ROLE_USER_COUNT, ex.getUserName(), protocol, ex.getLocalizedMessage(babylon));
        switch (protocol) {
            case GVI:
                replyNotAuthGvi(request, response, ex.getUserName(), error);
                break;
            default:
                replyForbiddenPage(response, error.asMessage(babylon));
                break;
        }
    }

    /**
     * replyNotAuthGvi
     *
     * @param request   the request
     * @param response  the response
     * @param username  the username
     * @param gviError  the gvi error
     * @throws IOException the exception
     */
    protected void replyNotAuthGvi(final HttpServletRequest request,
                                   final HttpServletResponse response,
                                   @Nullable final String username,
                                   final GviError gviError) throws IOException {
        final OlapBabylonService englishBabylon = OlapBabylonService.ENGLISH;
        // The log line is always written in English, whatever the engine locale; the reply sent to
        // the client uses babylon instead.
        OlapLoggers.AUTHENTICATION.warn("[auth] authentication failed [GVI] (user:" + username + ") - " + gviError.asFullMessage(englishBabylon));

        // dsParams stays null when the request parameters cannot be parsed, which routes the reply
        // to the plain sendError path below.
        DataSourceParameters dsParams = null;
        try {
            dsParams = GviQueryParser.createDataSourceParametersFromRequest(request);
        }
        catch (DataSourceException e) {
            // unparsable request parameters: fall back to a plain error reply
        }

        // Only JSON and JSONP output get a structured GVI error body. Any other output type, or
        // unparsable parameters, falls through to replyNotAuthGviEx.
        if ((dsParams != null)
             && ((dsParams.getOutputType() == OutputType.JSON)
                 || (dsParams.getOutputType() == OutputType.JSONP))) {
            GviResponse result = new GviGenericErrorResponse(dsParams, gviError);
            result.writeResponse(request, response, babylon);
            return;
        }

        replyNotAuthGviEx(response, gviError);
    }

    /**
     * replyNotAuthGviEx
     *
     * @param response the response
     * @param gviError the gvi error
     * @throws IOException the exception
     */
    protected void replyNotAuthGviEx(final HttpServletResponse response, final GviError gviError) throws IOException {
        final String message = gviError.asMessage(babylon);
        // The message is HTML-escaped because sendError text can appear in the container's HTML
        // error page.
        final String escaped = StringEscapeUtils.escapeHtml(message);
        response.sendError(HttpServletResponse.SC_FORBIDDEN, escaped);
    }

    /**
     * replyForbiddenPage
     *
     * @param response  the response
     * @param message   the message
     * @throws IOException IOException
     */
    protected void replyForbiddenPage(final HttpServletResponse response, final String message) throws IOException {
        // The page goes out with an HTTP 403 status.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        // Status and content type must be set before the writer is obtained and used, since
        // headers can no longer change once the response is committed.
        response.setContentType("text/html");
        Writer out = response.getWriter();
        // Escaping makes the message render as text rather than as markup inside the text/html
        // page.
        out.write(StringEscapeUtils.escapeHtml(message));
        // Flushing commits the response, so nothing later in the filter chain can change its
        // status or headers.
        out.flush();
    }
}
