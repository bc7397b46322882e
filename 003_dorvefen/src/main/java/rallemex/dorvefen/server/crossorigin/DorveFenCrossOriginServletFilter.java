/*
 * Wraps Jetty's CrossOriginFilter in a DorveFenAbstractServletFilter. Init, filtering and destroy
 * go to one held instance, and a P3P header is added to each HTTP response first. The delegate
 * gets its settings either through doInit, from the container's FilterConfig, or through
 * initUnderlying, from a FilterHolder. setupHeaders reuses doFilter with an empty chain to write
 * the headers onto a response outside the normal filter chain.
 */
package rallemex.dorvefen.server.crossorigin;

import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.filter.DorveFenAbstractServletFilter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;

public class DorveFenCrossOriginServletFilter extends DorveFenAbstractServletFilter {

	/**
	 * Created together with this filter; it is configured only when doInit or initUnderlying calls
	 * its init.
	 */
	private final CrossOriginFilter underlying = new CrossOriginFilter();

	// ======================================================================
	// DorveFenAbstractServletFilter
	// ======================================================================

	@Override
	public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
		super.doInit(applicationContext, configuration);

		// init
		this.underlying.init(configuration);
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		if (servletResponse instanceof HttpServletResponse response) {
			// This is set before delegating, so the header is on the response whatever the
			// delegate then does with the chain. Non-HTTP responses pass through without it.
			response.setHeader("P3P", "CP=\"CAO PSA OUR\"");
		}

		this.underlying.doFilter(servletRequest, servletResponse, filterChain);
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	// ======================================================================
	// Hook
	// ======================================================================

	public DorveFenCrossOriginServletFilter initUnderlying(FilterHolder holder) throws ServletException {
		// Adapts the holder's name and init parameters to a FilterConfig. Any call to
		// getServletContext on it fails with a RuntimeException. Returns this so the call can be
		// chained after construction.
		this.underlying.init(new FilterConfig() {
			@Override
			public String getFilterName() {
				return holder.getName();
			}

			@Override
			public ServletContext getServletContext() {
				throw new RuntimeException("internal error: cross origin wo/ servlet context");
			}

			@Override
			public String getInitParameter(String param) {
				return holder.getInitParameter(param);
			}

			@Override
			public Enumeration<String> getInitParameterNames() {
				return holder.getInitParameterNames();
			}
		});
		return this;
	}

	public void setupHeaders(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException, ServletException {
		// The empty lambda chain lets the filter write its headers to the response while nothing
		// downstream runs.
		this.doFilter(servletRequest, servletResponse, (request, response) -> {});
	}

	/**
	 * Carries the request alongside the wrapped response, so code holding only the response can
	 * reach it through getRequest.
	 */
	public static class ResponseWrapper extends HttpServletResponseWrapper {

		private final HttpServletRequest request;

		public ResponseWrapper(HttpServletRequest request, HttpServletResponse response) {
			super(response);
			this.request = request;
		}

		public HttpServletRequest getRequest() {
			return this.request;
		}
	}
}
