package rallemex.dorvefen.gwt.server.servlet;

import rallemex.dorvefen.request.log.OlapRequestType;

import javax.servlet.Servlet;

/**
 * 
 * DorveFenServlet(s) shared methods between main servlets.
 * 
 *
 */
public interface DorveFenServlet extends Servlet {
    /**
     * 
     * @return the {@link OlapRequestType} of the servlet.
     */
    public OlapRequestType getRequestType();
}
