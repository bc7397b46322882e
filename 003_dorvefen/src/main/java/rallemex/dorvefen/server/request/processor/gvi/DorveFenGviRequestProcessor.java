/*
 * Handles one GVI data-source HTTP request from start to finish and always tries to answer with a
 * GVI-formatted reply, even on failure. The public servlet-level processGviRequest first builds
 * the data-source parameters, then the server request and its session-bound context, then checks
 * the CSRF tokens, and only then hands off to the context-level processGviRequest. That method
 * asks the status manager to auto-cancel an earlier request for the same window and widget, and
 * runs the inherited processing. The create*Response overrides turn each outcome into a
 * GviResponse: success, cancel, timeout, authorization, parse and unexpected errors, and a missing
 * reply.
 */
package rallemex.dorvefen.server.request.processor.gvi;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.tests.CdTestUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.utils.ic3CSRFUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.GviComponentConfiguration;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParserException;
import rallemex.dorvefen.server.gvi.tidy.serialize.GviTidySerializerUtils;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.processor.common.DorveFenRequestProcessor;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequest;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestReply;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

/**
 * Binds the generic base processor to the GVI result, request, reply and context types and
 * overrides the response-building hooks declared by that base.
 */
public class DorveFenGviRequestProcessor extends DorveFenRequestProcessor<
        // generics:
        GviResponse, // type of result
        DorveFenGviServerRequest, // type of request
        DorveFenGviServerRequestReply, // type of request reply
        DorveFenGviServerRequestContext> // type of request context
{
    /**
     * Fixed at construction and never changed afterwards; validateCSRFToken skips all token checks
     * when it is false.
     */
    private final boolean withCSRF;

    //====================

    public DorveFenGviRequestProcessor(@Nullable GviComponentConfiguration configuration, DorveFenServerTaskExecutor taskExecutor, DorveFenRequestStatusManager statusManager) {
        super(taskExecutor, statusManager);

        // A null configuration turns CSRF validation off, the same as a configuration whose
        // isWithCSRF returns false.
        this.withCSRF = (configuration != null && configuration.isWithCSRF());
    }

    //====================

    private DorveFenGviServerRequestContext setupRequestContext(HttpServletRequest httpRequest, DorveFenGviServerRequest request) {
        // Reuses the session context already attached to the HTTP session, or creates one, so the
        // request context can reach the session id and status manager.
        DorveFenServerSessionContext sessionContext = DorveFenServerSessionContext.getOrCreateSessionContext(httpRequest);

        return new DorveFenGviServerRequestContext(sessionContext, request);
    }

    //====================

    public void processGviRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        // Let's try to be clever:
        // in case of severe error, we try to return a JSON request if it probably was a JSON request

        // X-DataSource-Response tells us that we are, until proven otherwise, dealing with JSON
        String responseFormat = httpRequest.getParameter("X-DataSource-Response");

        DataSourceParameters dsParams;
        // The literal comes first, so a missing parameter (null) or any other spelling, such as
        // "JSON", takes the parsing branch instead.
        if ("json".equals(responseFormat)) {
            // try to use a default data-source parameters with JSON enabled, just in case our template was wrong ...
            dsParams = GviTidySerializerUtils.DS_PARAMS_JSON;
            // Guards the static constant: if it were null, the request fails with an IOException
            // rather than continuing without parameters.
            if (dsParams == null) {
                // this should be impossible
                throw new IOException("GVI request : internal error : missing JSON data-source parameters");
            }
        }
        else {
            // normal case: recreate the data-source parameters (based on HTTP request)
            try {
                // Parameters come from the HTTP request itself; a DataSourceException here means
                // they could not be built.
                dsParams = GviQueryParser.createDataSourceParametersFromRequest(httpRequest);
            }
            catch (DataSourceException ex) {
                // Builds empty JSON parameters from the request so the parse failure can still go
                // back as a GVI error; the text joins reason type and user message, e.g.
                // "INVALID_QUERY/bad tq".
                try {
                    DataSourceParameters dsParamsX = GviQueryParser.createEmptyJsonDataSourceParametersFromRequest(httpRequest);
                    GviResponse reply = new GviGenericErrorResponse(dsParamsX, new GviError(GviErrorCode.PARSE_DS_ERROR, ex.getReasonType() + "/" + ex.getMessageToUser()));
                    reply.writeResponse(httpRequest, httpResponse, createEnglishBabylonService());
                    return;
                }
                catch (DataSourceException badLuck) {
                    // this should be impossible
                    OlapLoggers.GVI_REQUEST.error("GVI request : unexpected data-source parameters (" + ex.getReasonType() + ") : " + ex.getMessageToUser(), ex);
                    // If even the fallback parameters fail, nothing GVI-shaped can be written, so
                    // the original cause is logged and rethrown as an IOException to the servlet
                    // layer.
                    throw new IOException("GVI request : unexpected data-source parameters", ex);
                }
            }
        }

        //--------------------

        // build the request and its context
        DorveFenGviServerRequestContext requestContext;
        DorveFenGviServerRequest request;
        try {
            // The request id is taken from the current thread, which links this request to the log
            // entries written for the same thread.
            OlapRequestId requestId = OlapRequestId.getThreadRequestId(null);
            // Building the request can throw GviQueryParserException, caught below; at that point
            // no context exists, so the error replies below are written through the English
            // Babylon service.
            request = new DorveFenGviServerRequest(requestId, httpRequest, httpResponse, dsParams);
            requestContext = setupRequestContext(httpRequest, request);
        }
        catch (GviQueryParserException ex) {
            OlapLoggers.GVI_REQUEST.error("GVI request : syntax error", ex);
            GviResponse reply = new GviGenericErrorResponse(dsParams, new GviError(GviErrorCode.UNEXPECTED_ERROR, "syntax error : " + ex.getMessage()));
            reply.writeResponse(httpRequest, httpResponse, createEnglishBabylonService());
            return;
        }
        catch (RuntimeException unexpected) {
            OlapLoggers.GVI_REQUEST.error("GVI request : unexpected setup error", unexpected);
            GviResponse reply = new GviGenericErrorResponse(dsParams, new GviError(GviErrorCode.UNEXPECTED_ERROR, unexpected.getMessage()));
            reply.writeResponse(httpRequest, httpResponse, createEnglishBabylonService());
            return;
        }

        // The CSRF check runs only after the request object exists, because the session and header
        // tokens are read from it; a rejection uses the generic UNEXPECTED_ERROR code with a hint
        // to refresh.
        if (!validateCSRFToken(request)) {
            GviResponse reply = new GviGenericErrorResponse(dsParams, new GviError(GviErrorCode.UNEXPECTED_ERROR, "CSRF error (please refresh your browser)"));
            reply.writeResponse(httpRequest, httpResponse, createEnglishBabylonService());
            return;
        }

        //--------------------

        GviResponse reply = processGviRequest(requestContext, request);

        // try/finally makes sure the reply is released even when writing it to the HTTP response
        // throws.
        try {
            // Unlike the early error paths, the normal reply is written through the request
            // context's Babylon service.
            reply.writeResponse(httpRequest, httpResponse, requestContext.getBabylonService());
        }
        finally {
            reply.release();
        }
    }

    //====================

    protected boolean validateCSRFToken(DorveFenGviServerRequest request) {
        // Either the global test switch or a disabled configuration accepts every request without
        // looking at tokens.
        if (CdTestUtils.CSRF_TOKEN_VALIDATION_OFF || !withCSRF) {
            return true;
        }

        // A request may opt out of validation on its own, which also accepts it.
        if (request.isWithoutCSRFTokenValidation()) {
            return true;
        }

        //--------------------

        String sessionToken = request.getCSRFSessionToken();
        // A missing or empty session token rejects the request; the log names the request through
        // toStringForCSRFError.
        if (CdStringUtils.isEmpty(sessionToken)) {
            OlapLoggers.REQUEST.error("[GVI] CSRF: unexpected missing session token for: " + request.toStringForCSRFError());
            return false;
        }

        //--------------------

        String requestToken = request.getCSRFHeaderToken();
        // The token sent with the request must also be non-empty before the two are compared.
        if (CdStringUtils.isEmpty(requestToken)) {
            OlapLoggers.REQUEST.error("[GVI] CSRF: unexpected missing request token for: " + request.toStringForCSRFError());
            return false;
        }

        // Only when both tokens are present and ic3CSRFUtils.equals reports them equal does the
        // check pass.
        if (!ic3CSRFUtils.equals(sessionToken, requestToken)) {
            OlapLoggers.REQUEST.error("[GVI] CSRF: unexpected request token value for: " + request.toStringForCSRFError());
            return false;
        }

        return true;
    }

    //====================

    public GviResponse processGviRequest(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request) {
        // Auto-cancelling a previous request happens before this request is processed; that step
        // logs and swallows its own failures, so it never blocks processing.
        onBeforeProcessXyzRequest(requestContext, request);

        // in any case, this method should create a valid response
        // or this is a dysfunction.
        // so we clumsily replace each case of exception with a catch-all (RuntimeException)
        try {
            // Inherited processing produces the response, normally through the create*Response
            // hooks below; any RuntimeException that escapes is turned into an UNEXPECTED_ERROR
            // reply, so a response is always returned.
            return processXyzRequest(requestContext, request);
        }
        catch (RuntimeException unexpected) {
            return createUnexpectedUnexpectedResponse(request, unexpected);
        }
    }

    /**
     * Any RuntimeException in this method, including one from a null query, ends in a warning and
     * processing goes on.
     */
    @SuppressWarnings("ConstantConditions") // ignore NPE warnings
    private void onBeforeProcessXyzRequest(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request) {
        try {
            // the silly formula which will allow us to cancel the previous request ...
            // we keep only [timestamp + windowUid + widgetUid]

            GviQuery query = request.getExistingGviQuery();

            // Timestamp, window uid and widget uid must all be present; if any is null, nothing is
            // cancelled.
            Long timestamp = query.getTimestamp();
            if (timestamp == null) {
                return;
            }

            String windowUid = query.getWindowUid();
            if (windowUid == null) {
                return;
            }

            String widgetUid = query.getWidgetUid();
            if (widgetUid == null) {
                return;
            }

            // The session id and the client UUID join the three query values so the status manager
            // can find earlier requests from the same client and session for this window and
            // widget.
            DorveFenServerSessionContext sessionContext = requestContext.getSessionContext();
            String sessionUUID = sessionContext.getSessionId();

            DorveFenRequestStatusManager requestStatusManager = requestContext.getRequestStatusManager();
            requestStatusManager.autoCancelGviRequests(query.getClientUUID(), sessionUUID, timestamp, windowUid, widgetUid);
        }
        catch (RuntimeException unexpected) {
            // Logged at warn level only, since failing to cancel an older request does not affect
            // the current one.
            OlapLoggers.GVI_REQUEST.warn("unexpected error while cancelling a previous request", unexpected);
        }
    }

    //====================

    @Override
    protected GviResponse createSuccessResponse(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request, DorveFenGviServerRequestReply reply) {
        // A success reply must carry a response; a null one is treated as a programming error and
        // thrown as CdProgrammingException.
        GviResponse response = reply.getResponse();

        if (response == null) {
            throw new CdProgrammingException("internal error: reply inconsistency");
        }

        return response;
    }

    //--------------------

    @Override
    protected GviResponse createCancelledResponse(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request, boolean onTimeout, @Nullable String extraInfo) {
        // onTimeout true maps to TIMEOUT, false to CANCELLED; extraInfo, possibly null, is passed
        // through to the error response.
        GviErrorCode errorCode = onTimeout
                ? GviErrorCode.TIMEOUT
                : GviErrorCode.CANCELLED;

        return new GviGenericErrorResponse(
                request.getDataSourceParams(),
                new GviError(errorCode),
                extraInfo);
    }

    //--------------------

    @Override
    protected GviResponse createExceptionResponseEx(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request, Throwable exception) {
        // testing in order of ascending "genericity"
        if (exception instanceof OlapRoleAuthorizationRuntimeException) {
            // Checks run in order and the first matching type wins; anything that matches none of
            // them falls through to the generic unexpected-error reply.
            return createNotAuthorizedResponse(requestContext, request, (OlapRoleAuthorizationRuntimeException) exception);
        }
        // The checked authorization exception gets its own overload but produces the same
        // ACCESS_NOT_AUTHORIZED reply as the runtime one.
        if (exception instanceof OlapRoleAuthorizationException) {
            return createNotAuthorizedResponse(requestContext, request, (OlapRoleAuthorizationException) exception);
        }
        // A parser exception becomes PARSE_REQUEST_ERROR, unlike the earlier PARSE_DS_ERROR used
        // when the data-source parameters could not be built.
        if (exception instanceof GviQueryParserException) {
            return createParserErrorResponse(requestContext, request, (GviQueryParserException) exception);
        }
        return createUnexpectedUnexpectedResponse(request, exception);
    }

    /**
     * Logs the failure and localizes the authorization error text through the request context's
     * Babylon service.
     */
    private GviResponse createNotAuthorizedResponse(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request, OlapRoleAuthorizationRuntimeException exception) {
        OlapLoggers.GVI_REQUEST.error(request.getLoggerInfo() + " : not authorized", exception);

        OlapBabylonService babylon = requestContext.getBabylonService();
        return new GviGenericErrorResponse(
                request.getDataSourceParams(),
                new GviError(GviErrorCode.ACCESS_NOT_AUTHORIZED, exception.getError().asMessage(babylon)));
    }

    /**
     * Same reply as the overload above, for the checked OlapRoleAuthorizationException type.
     */
    private GviResponse createNotAuthorizedResponse(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request, OlapRoleAuthorizationException exception) {
        OlapLoggers.GVI_REQUEST.error(request.getLoggerInfo() + " : not authorized", exception);

        OlapBabylonService babylon = requestContext.getBabylonService();
        return new GviGenericErrorResponse(
                request.getDataSourceParams(),
                new GviError(GviErrorCode.ACCESS_NOT_AUTHORIZED, exception.getError().asMessage(babylon)));
    }

    /**
     * Reports a malformed query as PARSE_REQUEST_ERROR, with the parser's error message localized
     * through the context's Babylon service.
     */
    private GviResponse createParserErrorResponse(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request, GviQueryParserException exception) {
        OlapLoggers.GVI_REQUEST.error(request.getLoggerInfo() + " : malformed request", exception);

        OlapBabylonService babylon = requestContext.getBabylonService();
        return new GviGenericErrorResponse(
                request.getDataSourceParams(),
                new GviError(GviErrorCode.PARSE_REQUEST_ERROR, exception.getError().asMessage(babylon)));
    }

    /**
     * Needs no context, so it also serves the catch-all in processGviRequest; the text is the
     * exception's own message, which may be null.
     */
    private GviResponse createUnexpectedUnexpectedResponse(DorveFenGviServerRequest request, Throwable unexpected) {
        OlapLoggers.GVI_REQUEST.error(request.getLoggerInfo() + " : unexpected processing error", unexpected);

        return new GviGenericErrorResponse(
                request.getDataSourceParams(),
                new GviError(GviErrorCode.UNEXPECTED_ERROR, unexpected.getMessage()));
    }

    //--------------------

    @Override
    protected GviResponse createMissingReplyResponse(DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request) {
        // this case should obviously be impossible, but let's be defensive
        return new GviGenericErrorResponse(
                request.getDataSourceParams(),
                new GviError(GviErrorCode.UNEXPECTED_ERROR, "unexpected missing request reply"));
    }
}
