package rallemex.dorvefen.gwt.server.servlet;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.log.OlapRequestTracker;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets of the server: every request (whatever its HTTP method) gets a request id
 * for the current thread and is tracked while handled.
 */
public abstract class DorveFenHttpServlet extends HttpServlet {
	private static final long serialVersionUID = -1405983321917602387L;

	public abstract OlapRequestType getRequestType();

	protected abstract void doHandle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final OlapRequestId requestId = OlapRequestId.next(getRequestType());
		OlapRequestId.setThreadRequestId(requestId);
		final OlapRequestInfo requestInfo = new OlapRequestInfo(requestId, null, null);
		OlapRequestTracker.onServletStarted(requestInfo);
		try {
			doHandle(request, response);
		} finally {
			OlapRequestTracker.onServletDone(requestInfo);
		}
	}

	/**
	 * The server application context the HTTP component puts in the servlet context.
	 */
	protected DorveFenServerApplicationContext getAppContext() {
		final DorveFenServerApplicationContext context = (DorveFenServerApplicationContext) getServletContext().getAttribute(DorveFenServerApplicationContext.ATTRIBUTE);
		if (context == null) {
			throw new IllegalStateException("internal error : missing server application context");
		}
		return context;
	}
}
