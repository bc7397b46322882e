/*
 * Servlet for the ux-api entry point. It logs the request URI, then hands the request to the
 * UxRequestProcessor held by the server application context, tagged as the UX API. IOException and
 * runtime failures from the processor are logged and turned into an English unexpected-error reply
 * instead of reaching the container.
 */
package rallemex.dorvefen.ux.processor.servlet;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.gwt.server.servlet.DorveFenHttpServlet;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxOlapBabylonService;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxRequestProcessor;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UxApiServlet extends DorveFenHttpServlet {

    private static final long serialVersionUID = -719655617543201558L;

    /**
     * Subclasses such as the dev servlet override this with their own path.
     */
    public String getEntryPoint() {
        return ("/dorveFen/ux-api/*");
    }

    @Override
    public OlapRequestType getRequestType() {
        return OlapRequestType.UX;
    }

    @Override
    protected void doHandle(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {

        // The guard avoids building the message string when debug logging is off.
        if (OlapLoggers.UX_REQUEST_URL.isDebugEnabled()) {
            OlapLoggers.UX_REQUEST_URL.debug("[UX] (ux-api) servlet [" + req.getRequestURI() + "]");
        }

        final DorveFenServerApplicationContext appContext = getAppContext();
        final UxRequestProcessor processor = appContext.getUxRequestProcessor();
        try {
            processor.processUxRequest(UxApi.UX, req, rsp);
        } catch (IOException | RuntimeException ex) {
            OlapLoggers.UX_REQUEST.error("UX request : unexpected error", ex);
            // The exception message goes into the error payload. A null message shows up as the
            // text null through string concatenation.
            UxReply reply = UxReply.error(UxOlapBabylonService.ENGLISH, CdError.create(UxErrorCode.ERROR_UNEXPECTED, new Serializable[]{"UX request error : " + ex.getMessage()}));
            reply.writeResponse(UxBabylonService.ENGLISH(UxApi.UX), req, rsp, UxApi.UX);
        }
    }
}
