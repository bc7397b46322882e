/*
 * Handles print HTTP requests. It reports the request type as PRT and hands the whole request and
 * response to the print request processor taken from the server application context.
 */
package rallemex.dorvefen.server.print;

import rallemex.dorvefen.gwt.server.servlet.DorveFenHttpServlet;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintRequestProcessor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DorveFenPrintServlet extends DorveFenHttpServlet {

    private static final long serialVersionUID = 3971086325518363206L;

    @Override
    public OlapRequestType getRequestType() {
        return OlapRequestType.PRT;
    }

    @Override
    protected void doHandle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The processor is looked up on each request rather than kept in a field, so every call
        // uses whatever processor the context currently provides.
        DorveFenServerApplicationContext appContext = getAppContext();
        DorveFenPrintRequestProcessor processor = appContext.getPrintRequestProcessor();
        processor.processPrintRequest(request, response);
    }
}
