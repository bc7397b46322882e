package rallemex.dorvefen.gwt.server.servlet;

import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets of the server (see DorveFenServletHolder for the tracking of the requests).
 */
public abstract class DorveFenHttpServlet extends HttpServlet implements DorveFenServlet {
	private static final long serialVersionUID = -1405983321917602387L;

	@Override
	public abstract OlapRequestType getRequestType();

	protected abstract void doHandle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	/**
	 * Every HTTP method goes to doHandle (the servlet holder has set the request id of the thread).
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Overriding service sends every HTTP method to doHandle without the per-method dispatch
		// of HttpServlet. The method itself is not checked here.
		doHandle(request, response);
	}

	/**
	 * The server application context the HTTP component puts in the servlet context.
	 */
	protected DorveFenServerApplicationContext getAppContext() {
		final DorveFenServerApplicationContext context = (DorveFenServerApplicationContext) getServletContext().getAttribute(DorveFenServerApplicationContext.ATTRIBUTE);
		// Fails instead of returning null when the attribute is absent, so subclasses never get a
		// null context.
		if (context == null) {
			throw new IllegalStateException("internal error : missing server application context");
		}
		return context;
	}
}
