package rallemex.dorvefen.server.request.request.common;

import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatusPhase;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A request received by the server: it sets up its scheduling info (e.g. schema lock mode) and
 * then the tasks the processor submits to the task executor.
 */
public abstract class DorveFenServerRequest<REQUEST extends DorveFenServerRequest<REQUEST, REPLY, CONTEXT>, REPLY extends DorveFenRequestReply, CONTEXT extends DorveFenServerRequestContext<REQUEST, REPLY>> extends DorveFenRequest {

	protected DorveFenServerRequest(OlapRequestId requestId) {
		super(requestId);
	}

	/**
	 * An exception while setting up is reported to the reply: no task is run then.
	 */
	public boolean setupTaskSchedulingInfo(CONTEXT requestContext) {
		try {
			// Wrapped so that a failing subclass setup, checked exceptions included, never escapes
			// to the caller.
			return unsafeSetupTaskSchedulingInfo(requestContext);
		} catch (Exception ex) {
			requestContext.getRequestReply().onException(ex);
			return false;
		}
	}

	/**
	 * A fresh list per call; subclasses only add to it.
	 */
	public List<DorveFenServerTask> setupTasks(CONTEXT requestContext) {
		final List<DorveFenServerTask> tasks = new ArrayList<>();
		setupTasks(tasks, requestContext);
		return tasks;
	}

	public boolean onBeforeTaskSubmitted(CONTEXT requestContext) {
		return true;
	}

	/**
	 * Reports the status of a schema life-cycle request (load, unload, ...) once done.
	 */
	public void onFinallyForSchemaLifeCycleRequest(CONTEXT requestContext) {
		// Only schema life-cycle requests log anything here.
		if (!isSchemaLifeCycle()) {
			return;
		}
		final OlapSchemaLifeCycleStatus status = getSchemaLifeCycleStatus(requestContext);
		// The status goes to info and the phase only to debug. A null status or phase logs
		// nothing.
		if (status != null) {
			getLogger().info(getLoggerInfo() + " : schema [" + getSchemaLifeCycleName() + "] " + status);
		}
	}

	public void onFinallyForSchemaLifeCycleRequestEx(CONTEXT requestContext) {
		if (!isSchemaLifeCycle()) {
			return;
		}
		final OlapSchemaLifeCycleStatusPhase phase = getSchemaLifeCycleStatusPhase(requestContext);
		if (phase != null && getLogger().isDebugEnabled()) {
			getLogger().debug(getLoggerInfo() + " : schema [" + getSchemaLifeCycleName() + "] phase " + phase);
		}
	}

	public abstract boolean isSchemaLifeCycle();

	@Nullable
	protected abstract String getSchemaLifeCycleName();

	@Nullable
	protected abstract OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus(CONTEXT requestContext);

	@Nullable
	protected abstract OlapSchemaLifeCycleStatusPhase getSchemaLifeCycleStatusPhase(CONTEXT requestContext);

	/**
	 * Called from setupTaskSchedulingInfo, which catches whatever this throws.
	 */
	protected abstract boolean unsafeSetupTaskSchedulingInfo(CONTEXT requestContext) throws Exception;

	protected abstract void setupTasks(List<DorveFenServerTask> tasks, CONTEXT requestContext);
}
