/*
 * Runs one server request through a fixed pipeline and converts its outcome into a response built
 * by a subclass. processXyzRequest brackets the work with request-tracker start and done events.
 * processRequest registers the request with the status manager, lets the request build its tasks,
 * submits each task to the shared executor and waits for them all. Its finally block then runs
 * cleanup hooks and records the completion state. processXyzRequestEx reads that state and the
 * reply held by the request context, and picks the cancelled, exception, success or missing-reply
 * response. The executor and status manager are injected once and shared by every request this
 * processor handles.
 */
package rallemex.dorvefen.server.request.processor.common;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.log.OlapRequestTracker;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.request.request.DorveFenRequestCompletionFuture;
import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.request.status.DorveFenRequestStateEx;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequest;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class DorveFenRequestProcessor<RESPONSE, REQUEST extends DorveFenServerRequest, REPLY extends DorveFenRequestReply, REQUEST_CONTEXT extends DorveFenServerRequestContext<REQUEST, REPLY>> {

	private final DorveFenServerTaskExecutor taskExecutor;
	private final DorveFenRequestStatusManager statusManager;

	protected DorveFenRequestProcessor(DorveFenServerTaskExecutor taskExecutor, DorveFenRequestStatusManager statusManager) {

		this.statusManager = statusManager;
		this.taskExecutor = taskExecutor;
	}

	public String getPrintJob() {
		return null;
	}

	public OlapBabylonService createEnglishBabylonService() {
		return OlapBabylonService.ENGLISH;
	}

	public UxBabylonService createEnglishBabylonServiceUx(UxApi api) {
		return UxBabylonService.ENGLISH(api);
	}

	/**
	 * The tracker's done event fires in the finally block, so it is recorded even when processing
	 * throws.
	 */
	public RESPONSE processXyzRequest(REQUEST_CONTEXT requestContext, REQUEST request) {

		OlapRequestId requestId = request.getRequestId();
		OlapChattyRequest chattyRequest = request.isChattyRequest();
		OlapRequestVerbosity verbosity = request.getVerbosity();
		OlapRequestInfo requestInfo = new OlapRequestInfo(requestId, chattyRequest, verbosity);

		DorveFenServerSessionContext sessionContext = requestContext.getSessionContext();
		String sessionId = sessionContext.getSessionId();

		OlapRequestTracker.onRequestProcessStarted(sessionId, requestInfo, request.getTrackingInfo());
		try {
			return processXyzRequestEx(requestContext, request);
		} finally {
			OlapRequestTracker.onRequestProcessDone(requestInfo);
		}
	}

	private RESPONSE processXyzRequestEx(REQUEST_CONTEXT requestContext, REQUEST request) {

		// Outcomes are checked in priority order. A cancelled request yields a cancelled response
		// even if its reply also holds an exception. The reply is released on the cancelled and
		// exception paths, but on the success path it is passed unreleased to
		// createSuccessResponse.
		DorveFenRequestStateEx completionState = processRequest(requestContext, request);
		REPLY reply = requestContext.getRequestReply();
		Logger logger = requestContext.getLogger();
		if (completionState.state.isCancelled()) {
			reply.release();
			logger.info(request.getLoggerInfo() + " : CANCELLED ( " + request.getClientUUID() + " )");
			return createCancelledResponse(requestContext, request, completionState.stateOnTimeout, //
					completionState.stateExtraInfo);
		}
		Exception exception = reply.getException();
		if (exception != null) {
			reply.release();
			return createExceptionResponse(requestContext, request, exception);
		}
		if (reply.hasResponse()) {
			return createSuccessResponse(requestContext, request, reply);
		}
		logger.error(request.getLoggerInfo() + " : unexpected missing request reply");
		return createMissingReplyResponse(requestContext, request);
	}

	private DorveFenRequestStateEx processRequest(REQUEST_CONTEXT requestContext, REQUEST request) {

		DorveFenServerSessionContext sessionContext = requestContext.getSessionContext();
		String sessionUUID = sessionContext.getSessionId();
		OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
		String printJob = request.getPrintJobUUID();

		// Called before the try, so if registration throws, none of the finally steps below run.
		statusManager.onRequestReceived(sessionUUID, requestContext.getUserName(), requestContext.getUserTenant(), //
				request, printJob);

		DorveFenRequestStateEx completionState;

		try {
			statusManager.onRequestProcessingStarted(request);

			// When this returns false, no tasks are built or submitted, but the finally block
			// still records a completion state.
			boolean requestOk = request.setupTaskSchedulingInfo(requestContext);
			if (requestOk) {

				List<DorveFenServerTask> tasks = request.setupTasks(requestContext);

				OlapRequestId requestId = olapEngineRequestContext.getRequestId();
				OlapChattyRequest chattyRequest = request.isChattyRequest();
				OlapRequestVerbosity verbosity = request.getVerbosity();
				OlapRequestInfo requestInfo = new OlapRequestInfo(requestId, chattyRequest, verbosity);

				OlapRequestTracker.onSubmitTasksStarted(requestInfo, taskExecutor, tasks.size());
				try {

					// The completion future is obtained before any task is submitted, so the
					// status manager knows the full task list before work starts.
					DorveFenRequestCompletionFuture completion = statusManager.onRequestTasksGenerated(request, tasks);
					// This hook can veto submission; on false, no task runs and there is no wait.
					boolean ok = onRequestBeforeTaskSubmitted(requestContext, request);
					if (ok) {
						// Tasks run one after another in list order, each submitted and awaited;
						// the overall completion wait follows.
						for (int ii = 0; ii < tasks.size(); ii++) {
							DorveFenServerTask task = tasks.get(ii);
							task.submitAndWait(taskExecutor);
						}
						completion.waitForAllTasksCompletion();
					}
				} finally {
					OlapRequestTracker.onSubmitTasksDone(requestInfo, taskExecutor);
				}
			}
		} catch (RuntimeException unexpected) {
			REPLY reply = requestContext.getRequestReply();
			reply.onRequestUnexpectedException(statusManager, unexpected);
			throw unexpected;
		} finally {
			// The order is: extended schema hook, schema hook, cache cleanup, then completion
			// recording. The two schema hooks log and swallow RuntimeExceptions, so neither can
			// skip the later steps. Cache cleanup has no such guard.
			onFinallyForSchemaLifeCycleRequestEx(requestContext, request);
			onFinallyForSchemaLifeCycleRequest(requestContext, request);
			onFinallyForCacheCleanup(requestContext, request);
			completionState = statusManager.onRequestProcessingCompleted(sessionUUID, request, //
					requestContext.getRequestReplyForCompletionStatus());
		}
		return completionState;
	}

	/**
	 * Delegates to the request by default; subclasses may override it to add checks.
	 */
	protected boolean onRequestBeforeTaskSubmitted(REQUEST_CONTEXT requestContext, REQUEST request) {
		return request.onBeforeTaskSubmitted(requestContext);
	}

	protected void onFinallyForSchemaLifeCycleRequest(REQUEST_CONTEXT requestContext, REQUEST request) {

		try {
			request.onFinallyForSchemaLifeCycleRequest(requestContext);
		} catch (RuntimeException ex) {
			Logger logger = request.getLogger();
			logger.warn(request.getLoggerInfo() + " : on-finally error", ex);
		}
	}

	protected void onFinallyForSchemaLifeCycleRequestEx(REQUEST_CONTEXT requestContext, REQUEST request) {

		try {
			request.onFinallyForSchemaLifeCycleRequestEx(requestContext);
		} catch (RuntimeException ex) {
			Logger logger = request.getLogger();
			logger.warn(request.getLoggerInfo() + " : on-finally-ex error", ex);
		}
	}

	protected void onFinallyForCacheCleanup(REQUEST_CONTEXT requestContext, REQUEST request) {
		// Notifies the engine request context that the request is finished, whatever the outcome.
		OlapEngineRequestContext engineRequestContext = requestContext.getOlapEngineRequestContext();
		engineRequestContext.onRequestDone();
	}

	protected abstract RESPONSE createSuccessResponse(REQUEST_CONTEXT requestContext, REQUEST request, REPLY reply);

	protected abstract RESPONSE createCancelledResponse(REQUEST_CONTEXT requestContext, REQUEST request, //
			boolean stateOnTimeout, @Nullable String stateExtraInfo);

	protected RESPONSE createExceptionResponse(REQUEST_CONTEXT requestContext, REQUEST request, Exception exception) {

		// Unwraps nested ExecutionExceptions down to the first cause of another type; for example,
		// ExecutionException(ExecutionException(IOException)) passes the IOException on. If a
		// cause in the chain is null, the null is passed on.
		if (exception instanceof ExecutionException) {
			for (Throwable cause = exception.getCause();;) {
				if (cause instanceof ExecutionException) {
					cause = cause.getCause();
				} else {
					return createExceptionResponseEx(requestContext, request, cause);
				}
			}
		} else {
			return createExceptionResponseEx(requestContext, request, exception);
		}
	}

	/**
	 * Subclasses build the response for the unwrapped failure.
	 */
	protected abstract RESPONSE createExceptionResponseEx(REQUEST_CONTEXT requestContext, REQUEST request, Throwable exception);

	/**
	 * Used when the request was neither cancelled nor failed, yet the reply holds no response.
	 */
	protected abstract RESPONSE createMissingReplyResponse(REQUEST_CONTEXT requestContext, REQUEST request);

}
