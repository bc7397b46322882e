/*
 * Servlet for the REST entry point under /dorveFen/api. It passes requests to the shared
 * UxRequestProcessor tagged as the REST API and turns IOException or runtime failures into an
 * English unexpected-error reply. processGviRequest lets other code route a request here using
 * headers alone. When the headers match, the request is wrapped so that its path info comes from a
 * header, and it is then handled as if it had arrived at this servlet.
 */
package rallemex.dorvefen.ux.processor.servlet;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class UxRestApiServlet extends DorveFenHttpServlet {
    public static final String URL = "/dorveFen/api";

    public static final String ENTRY_POINT = URL + "/*";

    private static final long serialVersionUID = 4083057690482712714L;

    public String getEntryPoint() {
        return (ENTRY_POINT);
    }

    @Override
    public OlapRequestType getRequestType() {
        return OlapRequestType.UX;
    }

    @Override
    protected void doHandle(HttpServletRequest req, HttpServletResponse rsp) throws IOException {

        if (OlapLoggers.UX_REQUEST_URL.isDebugEnabled()) {
            OlapLoggers.UX_REQUEST_URL.debug("[UX] (api) servlet [" + req.getRequestURI() + "]");
        }

        final DorveFenServerApplicationContext appContext = getAppContext();
        final UxRequestProcessor processor = appContext.getUxRequestProcessor();
        try {
            processor.processUxRequest(UxApi.REST, req, rsp);
        } catch (IOException | RuntimeException ex) {
            OlapLoggers.UX_REQUEST.error("UX request : unexpected error", ex);
            UxReply reply = UxReply.error(UxOlapBabylonService.ENGLISH, CdError.create(UxErrorCode.ERROR_UNEXPECTED, new Serializable[]{"UX request error : " + ex.getMessage()}));
            reply.writeResponse(UxBabylonService.ENGLISH(UxApi.REST), req, rsp, UxApi.REST);
        }
    }

    /**
     * Returns true only when the request was handled here; false means the caller must handle it
     * itself. Example: X-REPORTING: IC3 with X-REPORTING-COMMAND: query matches, since case is
     * ignored for the first header, and the wrapped request reports path info /query.
     */
    public static boolean processGviRequest(UxRestApiServlet servlet, HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        String reporting = req.getHeader("X-REPORTING");
        String command = req.getHeader("X-REPORTING-COMMAND");

        // Both conditions must hold: an empty or missing command header means the request is not
        // taken, even when X-REPORTING matches.
        boolean rest = "ic3".equalsIgnoreCase(reporting) && CdStringUtils.isNotEmpty(command);
        if (rest) {
            servlet.doHandle(new GviRestHttpRequest(req), rsp);
            return true;
        }
        return false;
    }

    /**
     * Request wrapper that changes only getPathInfo. Every other call goes to the wrapped request.
     */
    static class GviRestHttpRequest extends HttpServletRequestWrapper {

        private final String command;

        public GviRestHttpRequest(HttpServletRequest req) {
            super(req);
            // The header is read once at construction. processGviRequest has already checked that
            // it is not empty.
            this.command = req.getHeader("X-REPORTING-COMMAND");
        }

        protected HttpServletRequest getHttpServletRequest() {
            return (HttpServletRequest) super.getRequest();
        }

        @Override
        public String getPathInfo() {
            return ("/" + command);
        }
    }
}
