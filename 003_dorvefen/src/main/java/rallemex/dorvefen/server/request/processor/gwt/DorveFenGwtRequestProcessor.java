/*
 * Turns a GWT query from the servlet layer into a GwtReply. The actual work goes through
 * processXyzRequest in the base processor, and the overridden hooks build the success,
 * cancellation, missing-reply and exception replies. processGwtRequest first builds a request id
 * from the client UUID, then wraps the query in a server request and binds it to the HTTP session
 * context. Authorization failures and expected server exceptions become expected-exception replies
 * that carry a message. Any other failure becomes an unexpected-exception reply holding the stack
 * trace as a string. Each exception helper logs to the GWT request logger before building its
 * reply.
 */
package rallemex.dorvefen.server.request.processor.gwt;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.utils.CdExceptionUtils;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.base.shared.comm.GwtCancelledReply;
import rallemex.dorvefen.gwt.base.shared.comm.GwtExpectedExceptionReply;
import rallemex.dorvefen.gwt.base.shared.comm.GwtExpectedServerException;
import rallemex.dorvefen.gwt.base.shared.comm.GwtReply;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.shared.common.model.UnexpectedExceptionReply;
import rallemex.dorvefen.gwt.shared.portlets.builder.exceptions.AuthorizationExpectedServerException;
import rallemex.dorvefen.gwt.shared.portlets.common.command.GwtAbstractMdxQuery;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.MdxQueryErrorResult;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionException;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.processor.common.DorveFenRequestProcessor;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequest;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestReply;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class DorveFenGwtRequestProcessor extends DorveFenRequestProcessor<GwtReply<? extends GwtInfo>, DorveFenGwtServerRequest, DorveFenGwtServerRequestReply, DorveFenGwtServerRequestContext> {

  public DorveFenGwtRequestProcessor(DorveFenServerTaskExecutor taskExecutor, DorveFenRequestStatusManager statusManager) {
    super(taskExecutor, statusManager);
  }

  /**
   * Pairs the server request with the session context obtained from the HTTP request, so later
   * processing can reach session-level services such as the babylon service used by the error
   * replies.
   */
  private DorveFenGwtServerRequestContext setupRequestContext(HttpServletRequest httpRequest, DorveFenGwtServerRequest request) {
    DorveFenServerSessionContext sessionContext = DorveFenServerSessionContext.getOrCreateSessionContext(httpRequest);

    return new DorveFenGwtServerRequestContext(sessionContext, request);
  }

  /**
   * Returns a reply on every path: either the result of processing, or an error reply built from
   * whatever escaped it.
   */
  public GwtReply<? extends GwtInfo> processGwtRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, GwtQuery gwtRequest) {
    // Declared outside the try and left null until the server request is built, so the
    // session-exception handler can tell whether a request-aware reply is possible.
    DorveFenGwtServerRequest request = null;

    try {
      OlapRequestId requestId = OlapRequestId.getThreadRequestId(gwtRequest.getClientUUID());
      request = new DorveFenGwtServerRequest(requestId, gwtRequest);
      DorveFenGwtServerRequestContext requestContext = setupRequestContext(httpRequest, request);

      // The reply comes from the base-class processing. The protected create...Response overrides
      // below are the hooks that processing can use to shape it.
      GwtReply<? extends GwtInfo> reply = (GwtReply<? extends GwtInfo>) processXyzRequest(requestContext, request);

      return reply;
    } catch (DorveFenServerSessionException unexpected) {
      if (request != null) {
        return createExpectedExceptionResponse(request, unexpected);
      } else {
        return createUnexpectedExceptionResponse(gwtRequest, unexpected);
      }
    } catch (RuntimeException unexpected) {
      return createUnexpectedExceptionResponse(gwtRequest, unexpected);
    }
  }

  /**
   * A reply without a response is treated as a programming error rather than sent to the client.
   * Otherwise the response is paired with the original query.
   */
  @Override
  protected GwtReply<? extends GwtInfo> createSuccessResponse(DorveFenGwtServerRequestContext requestContext, DorveFenGwtServerRequest request, DorveFenGwtServerRequestReply reply) {
    GwtInfo response = reply.getResponse();
    if (response == null) throw new CdProgrammingException("internal error: reply inconsistency");

    return new GwtReply<>(request.getGwtQuery(), response);
  }

  /**
   * MDX queries get an MdxQueryErrorResult tied to their query id, so the client sees an error
   * code instead of a bare cancellation. For example, onTimeout true picks TIMEOUT and false picks
   * CANCELLED. All other queries get a plain GwtCancelledReply, and extraInfo is not used in
   * either case.
   */
  @Override
  protected GwtReply<? extends GwtInfo> createCancelledResponse(DorveFenGwtServerRequestContext requestContext, DorveFenGwtServerRequest request, boolean onTimeout, @Nullable String extraInfo) {
    GwtQuery query = request.getGwtQuery();
    if (query instanceof GwtAbstractMdxQuery) {
      GwtAbstractMdxQuery aQuery = (GwtAbstractMdxQuery) query;
      CdBabylonService babylon = requestContext.getBabylonService();

      CdErrorCode errorCode = !onTimeout ? CdMdxErrorCode.CANCELLED : CdMdxErrorCode.TIMEOUT;
      GwtInfo response = new MdxQueryErrorResult(request.getSchema(), aQuery.getQueryId(), errorCode.getValue(), errorCode.asMessage(babylon), null);
      return new GwtReply<>(request.getGwtQuery(), response);
    } else {
      return new GwtCancelledReply(request.getGwtQuery());
    }
  }

  /**
   * The checks run in order: both authorization exception types first, then expected server
   * exceptions. Anything else falls back to an unexpected reply with the stack trace, and the
   * first matching check wins.
   */
  @Override
  protected GwtReply<? extends GwtInfo> createExceptionResponseEx(DorveFenGwtServerRequestContext requestContext, DorveFenGwtServerRequest request, Throwable exception) {
    if (exception instanceof OlapRoleAuthorizationRuntimeException) return createNotAuthorizedResponse(requestContext, request, (OlapRoleAuthorizationRuntimeException) exception);
    if (exception instanceof OlapRoleAuthorizationException) return createNotAuthorizedResponse(requestContext, request, (OlapRoleAuthorizationException) exception);

    if (exception instanceof GwtExpectedServerException) return createExpectedExceptionResponse(request, (GwtExpectedServerException) exception);

    return createUnexpectedExceptionResponse(request, exception);
  }

  /**
   * The two createNotAuthorizedResponse overloads behave the same for the runtime and the checked
   * authorization exception. Each one logs, then wraps the exception's CdError in an
   * AuthorizationExpectedServerException using the error's toString and its message rendered with
   * the request context's babylon service.
   */
  private GwtReply<? extends GwtInfo> createNotAuthorizedResponse(DorveFenGwtServerRequestContext requestContext, DorveFenGwtServerRequest request, OlapRoleAuthorizationRuntimeException exception) {
    OlapLoggers.GWT_REQUEST.error(request.getLoggerInfo() + " : not authorized", exception);

    OlapBabylonService babylon = requestContext.getBabylonService();
    CdError error = exception.getError();

    return new GwtExpectedExceptionReply(request.getGwtQuery(), new AuthorizationExpectedServerException(null, error.toString(), error.asMessage(babylon)));
  }

  private GwtReply<? extends GwtInfo> createNotAuthorizedResponse(DorveFenGwtServerRequestContext requestContext, DorveFenGwtServerRequest request, OlapRoleAuthorizationException exception) {
    OlapLoggers.GWT_REQUEST.error(request.getLoggerInfo() + " : not authorized", exception);

    OlapBabylonService babylon = requestContext.getBabylonService();
    CdError error = exception.getError();

    return new GwtExpectedExceptionReply(request.getGwtQuery(), new AuthorizationExpectedServerException(null, error.toString(), error.asMessage(babylon)));
  }

  /**
   * A session exception reaches the client only as its localized message.
   */
  private GwtReply<? extends GwtInfo> createExpectedExceptionResponse(DorveFenGwtServerRequest request, DorveFenServerSessionException exception) {
    OlapLoggers.GWT_REQUEST.error(request.getLoggerInfo() + " : processing error", exception);
    return new GwtExpectedExceptionReply(request.getGwtQuery(), exception.getLocalizedMessage());
  }

  /**
   * An expected server exception is sent to the client as is, inside the reply.
   */
  private GwtReply<? extends GwtInfo> createExpectedExceptionResponse(DorveFenGwtServerRequest request, GwtExpectedServerException exception) {
    OlapLoggers.GWT_REQUEST.error(request.getLoggerInfo() + " : processing error", exception);
    return new GwtExpectedExceptionReply(request.getGwtQuery(), exception);
  }

  /**
   * Sends the full stack trace text to the client and logs with the request's logger info.
   */
  private GwtReply<? extends GwtInfo> createUnexpectedExceptionResponse(DorveFenGwtServerRequest request, Throwable unexpected) {
    OlapLoggers.GWT_REQUEST.error(request.getLoggerInfo() + " : unexpected processing error", unexpected);
    return new UnexpectedExceptionReply(request.getGwtQuery(), CdExceptionUtils.getStackTraceAsString(unexpected));
  }

  /**
   * Variant used when no server request was built: the log line can name only the query's class.
   */
  private GwtReply<? extends GwtInfo> createUnexpectedExceptionResponse(GwtQuery request, Throwable unexpected) {
    OlapLoggers.GWT_REQUEST.error("GWT request [" + request.getClass().getSimpleName() + "] : unexpected processing error", unexpected);
    return new UnexpectedExceptionReply(request, CdExceptionUtils.getStackTraceAsString(unexpected));
  }

  /**
   * Used when processing ended without a reply; unlike the exception helpers, this writes no log.
   */
  @Override
  protected GwtReply<? extends GwtInfo> createMissingReplyResponse(DorveFenGwtServerRequestContext requestContext, DorveFenGwtServerRequest request) {
    return new UnexpectedExceptionReply(request.getGwtQuery(), "unexpected missing request reply");
  }
}
