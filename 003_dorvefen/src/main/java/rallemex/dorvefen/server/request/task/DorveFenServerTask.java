package rallemex.dorvefen.server.request.task;

import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLock;
import rallemex.dorvefen.request.task.DorveFenTask;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequest;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import org.jetbrains.annotations.Nullable;

/**
 * One task of a server request; an exception it throws goes to the request reply.
 */
public abstract class DorveFenServerTask<REQUEST extends DorveFenServerRequest, CONTEXT extends DorveFenServerRequestContext> extends DorveFenTask {

	protected final CONTEXT requestContext;
	protected final REQUEST request;

	protected DorveFenServerTask(CONTEXT requestContext, REQUEST request, String name, @Nullable DorveFenSchemaAccessLock schemaAccessLock) {
		super(request, name, schemaAccessLock);
		this.requestContext = requestContext;
		this.request = request;
	}

	public void submitAndWait(DorveFenServerTaskExecutor executor) {
		executor.submitAndWait(this);
	}

	/**
	 * Runs on an executor thread.
	 */
	public void execute() {
		// Binds the request to this executor thread for the run. The finally clears it, so a
		// reused thread does not carry it into the next task.
		DorveFenRequest.setCurrent(request);
		try {
			// A request being cancelled skips its work without reporting anything to the reply.
			if (request.isCancelling()) {
				return;
			}
			unsafeExecute();
		} catch (Exception ex) {
			// Exceptions end in the reply rather than escaping to the executor thread.
			requestContext.getRequestReply().onException(ex);
		} finally {
			DorveFenRequest.setCurrent(null);
		}
	}

	public abstract void unsafeExecute() throws Exception;
}
