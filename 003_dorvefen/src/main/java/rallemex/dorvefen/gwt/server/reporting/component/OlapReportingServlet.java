/*
 * Serves documentation and report requests under a servlet path. The public doHandle builds a
 * server request context, checks the license and reader permissions, then hands off to the
 * three-argument doHandle. That method either renders a report template, redirects or forwards
 * under "/dorveFen/report", or looks up an entity in the session's docs repository and streams its
 * file. Failures end in replyException or replyNotFound, which fill an HTML error template from
 * the install web directory with an escaped, localized message. All requests share the
 * configuration, which supplies the reporting location, extra response headers and the template
 * factories' settings, and a shared MimeTypes instance.
 */
package rallemex.dorvefen.gwt.server.reporting.component;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdException;
import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtml;
import rallemex.dorvefen.gwt.server.reporting.component.template.OlapReportHtmlInfo;
import rallemex.dorvefen.gwt.server.reporting.component.template.origin.OlapReportHtmlDocsOrigin;
import rallemex.dorvefen.gwt.server.reporting.component.template.origin.OlapReportHtmlDocsOriginMF;
import rallemex.dorvefen.gwt.server.reporting.component.template.origin.OlapReportHtmlOrigin;
import rallemex.dorvefen.gwt.server.reporting.component.template.origin.OlapReportHtmlOriginMF;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDocFile;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.gwt.server.servlet.DorveFenHttpServlet;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.other.DorveFenOtherServerRequest;
import rallemex.dorvefen.server.request.request.other.DorveFenOtherServerRequestContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.URIUtil;
import org.jetbrains.annotations.Nullable;

public class OlapReportingServlet extends DorveFenHttpServlet {
    /**
     * Charset used for every response this servlet writes itself and for reading the error page
     * templates from disk.
     */
    protected static final String UTF_8 = "UTF-8";

    private static final long serialVersionUID = 6776208805797573958L;

    /**
     * Jetty MIME table, used only to derive an error page's content type from its file name
     * extension.
     */
    protected final MimeTypes mimeTypes = new MimeTypes();

    /**
     * Supplies the reporting location checked by both template handlers, the extra headers added
     * to each repository document, and the settings passed to the template factories.
     */
    private final OlapReportingComponentConfiguration configuration;

    public OlapReportingServlet(OlapReportingComponentConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public OlapRequestType getRequestType() {
        return OlapRequestType.DOCS;
    }

    /**
     * Entry point for every request. It builds a fresh request context around the session context
     * and then gates access. Authorization failures and any runtime exception raised during
     * handling are logged and turned into an error page rather than propagated to the container.
     * ServletException and IOException are not caught here.
     */
    @Override
    protected void doHandle(final HttpServletRequest req, final HttpServletResponse resp) throws
            ServletException, IOException {
        if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
            OlapLoggers.DOC_REQUEST.debug("[docs] request doc URI : " + req.getRequestURI());
        }
        // Set before any writer is obtained, so error pages written via getWriter are encoded as
        // UTF-8 unless a later branch overrides the encoding.
        resp.setCharacterEncoding(UTF_8);
        final DorveFenServerSessionContext sessionContext = DorveFenServerSessionContext.getOrCreateSessionContext(req);
        final OlapRequestId requestId = OlapRequestId.getThreadRequestId(null);
        final DorveFenOtherServerRequest request = new DorveFenOtherServerRequest(requestId);
        final DorveFenServerRequestContext requestContext = new DorveFenOtherServerRequestContext(sessionContext, request);

        try {
            // An unlicensed report server is turned away before any permission is consulted. The
            // exception carries the "app.reportDocManagement" key for its message.
            if (!requestContext.isReportServerLicensed()) {
                throw new OlapRoleAuthorizationApplicationException("app.reportDocManagement");
            }
            final OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
            final OlapRoleApplicationPermissions permissions = olapEngineRequestContext.getApplicationPermissions();
            // Two roles grant access: a dashboard reader passes directly, otherwise the doc
            // management reader assertion must succeed or it throws. The report template handlers
            // later demand the dashboard reader role on its own.
            if (!permissions.isReportDashboardReaderEnabled()) {
                permissions.assertReportDocManagementReaderEnabled();
            }

            doHandle(req, resp, requestContext);
        } catch (OlapRoleAuthorizationException ex) {
            replyException(req, resp, requestContext, ex);
        } catch (OlapRoleAuthorizationRuntimeException ex) {
            replyException(req, resp, requestContext, ex);
        } catch (RuntimeException ex) {
            replyException(req, resp, requestContext, ex);
        }
    }

    // returns the sub path
    @Nullable
    protected String getPathInfo(HttpServletRequest request) {
        // Strips the servlet path prefix from the raw, undecoded request URI. For example URI
        // "/dorveFen/report/a.html" with servlet path "/dorveFen/report" gives "/a.html". A URI
        // equal to the servlet path gives an empty remainder, which is returned as null, as is a
        // URI shorter than the prefix. Anything from a "?" onward is cut off.
        String uri = request.getRequestURI();
        String prefix = request.getServletPath();
        if ((uri.length() < prefix.length())) {
            return null;
        }
        String pathInfo = uri.substring(prefix.length());
        if (pathInfo.length() == 0) {
            return null;
        }
        final int pos = pathInfo.indexOf("?");
        if (pos > -1) {
            return pathInfo.substring(0, pos);
        }
        return pathInfo;
    }

    /**
     * If the file name's extension is not in the MIME table, the content type is left unset rather
     * than given a default.
     */
    protected void setContentType(HttpServletResponse response, File resourcePath) {
        String mime = mimeTypes.getMimeByExtension(resourcePath.getName());
        String contentType = (mime != null) ? mime.toString() : null;
        if (contentType != null) {
            response.setContentType(contentType);
        }
    }

    /**
     * Checked Cd exceptions are logged with their stack trace and then reduced to their CdError,
     * so the page shows the localized error message rather than the exception text.
     */
    protected void replyException(final HttpServletRequest httpRequest,
                                  final HttpServletResponse httpResponse,
                                  final DorveFenServerRequestContext requestContext,
                                  final CdException error) throws IOException {
        OlapLoggers.DOC_REQUEST.error("[docs] request error", error);
        replyException(httpRequest, httpResponse, requestContext, error.getError());
    }

    /**
     * Same as the checked variant: log, then localize the wrapped CdError.
     */
    protected void replyException(final HttpServletRequest httpRequest,
                                  final HttpServletResponse httpResponse,
                                  final DorveFenServerRequestContext requestContext,
                                  final CdRuntimeException error) throws IOException {
        OlapLoggers.DOC_REQUEST.error("[docs] request error", error);
        replyException(httpRequest, httpResponse, requestContext, error.getError());
    }

    /**
     * Plain runtime exceptions have no CdError, so their raw getMessage text is shown. A null
     * message appears as "null" after escaping. The page is sent with status 200, like the CdError
     * path.
     */
    protected void replyException(final HttpServletRequest httpRequest,
                                  final HttpServletResponse httpResponse,
                                  final DorveFenServerRequestContext requestContext,
                                  final RuntimeException error) throws IOException {
        OlapLoggers.DOC_REQUEST.error("[docs] request error", error);
        replyErrorPage(httpRequest, httpResponse, requestContext, HttpServletResponse.SC_OK, error.getMessage());
    }

    protected void replyException(final HttpServletRequest httpRequest,
                                  final HttpServletResponse httpResponse,
                                  final DorveFenServerRequestContext requestContext,
                                  final CdError error) throws IOException {
        // The Babylon service of this request renders the error as a message, so the page text
        // follows that service's translations.
        final OlapBabylonService babylon = requestContext.getBabylonService();
        final String message = error.asMessage(babylon);
        replyErrorPage(httpRequest, httpResponse, requestContext, HttpServletResponse.SC_OK, message);
    }

    /**
     * Picks the template by status code. Only SC_NOT_FOUND uses the dedicated not-found page;
     * every other code, including the 200 used for exceptions, uses the general error page.
     */
    protected void replyErrorPage(final HttpServletRequest httpRequest,
                                  final HttpServletResponse httpResponse,
                                  final DorveFenServerRequestContext requestContext,
                                  final int code,
                                  final String message) throws IOException {
        final File file;
        if (HttpServletResponse.SC_NOT_FOUND == code) {
            file = getErrorNotFoundPageHtml(requestContext);
        } else {
            file = getErrorPageHtml(requestContext);
        }

        doReplyErrorPage(httpRequest, httpResponse, file, code, message);
    }

    /**
     * Writes the chosen template to the response with the given status, a no-cache Cache-Control
     * header and a content type taken from the template's file extension.
     */
    protected void doReplyErrorPage(final HttpServletRequest httpRequest,
                                    final HttpServletResponse httpResponse,
                                    final File errorFile,
                                    final int code,
                                    final String message) throws IOException {
        httpResponse.setStatus(code, null);

        // the error page must not be cached
        httpResponse.setHeader(HttpHeader.EXPIRES.asString(), null);
        httpResponse.setHeader(HttpHeader.LAST_MODIFIED.asString(), null);
        httpResponse.setHeader(HttpHeader.CACHE_CONTROL.asString(), "must-revalidate,no-cache,no-store");

        setContentType(httpResponse, errorFile);
        final Writer out = httpResponse.getWriter();
        // The template is read as UTF-8, matching the response encoding, so non-ASCII template
        // text passes through unchanged.
        final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(errorFile), UTF_8));
        try {
            // The template is copied line by line; relative image links in single or double quotes
            // are rewritten to the absolute "/dorveFen/images/" path because the page is served from
            // arbitrary doc paths.
            for (String line; (line = in.readLine()) != null; ) {
                line = line.replace("'images/", "'/dorveFen/images/");
                line = line.replace("\"images/", "\"/dorveFen/images/");

                // Each occurrence of the "$message$" placeholder, on any line, receives the
                // escaped message. A message "<b>" is written as "&lt;b&gt;", so it shows as text
                // and is not parsed as markup.
                line = line.replace("$message$", escapeHtml(message));

                out.write(line);
                out.write("\n");
            }
            // The writer is closed inside the try once all lines are copied. The reader is closed
            // in finally so a failing read or write does not leak the file handle.
            out.close();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Escapes the five HTML-special characters, so the text is safe both in element content and in
     * quoted attributes. A null message is rendered as the word "null". The builder is sized with
     * 16 extra chars of room for a few entities, for example "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(@Nullable final String text) {
        if (text == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the localized "rpt_DocNotFound" message with the requested path as its only argument.
     * String.valueOf turns a null path into the text "null" instead of failing. It then serves the
     * dedicated 404 page with status 404.
     */
    protected void replyNotFound(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
                                 final DorveFenServerRequestContext requestContext, final String resourcePathInfo) throws IOException {
        final OlapBabylonService babylon = requestContext.getBabylonService();
        final String message = babylon.translate("rpt_DocNotFound", new Serializable[]{String.valueOf(resourcePathInfo)});
        replyErrorPage(httpRequest, httpResponse, requestContext, HttpServletResponse.SC_NOT_FOUND, message);
    }

    /**
     * Both error templates are resolved against the runtime's install web directory, so a file
     * missing there fails only when doReplyErrorPage opens it.
     */
    private File getErrorNotFoundPageHtml(DorveFenServerRequestContext requestContext) {
        final DorveFenServerApplicationContext applicationContext = requestContext.getApplicationContext();
        final OlapRuntime runtime = applicationContext.getRuntime();
        return new File(runtime.getInstallWebDirectory(), "dorveFen_errorNotFound.html");
    }

    private File getErrorPageHtml(DorveFenServerRequestContext requestContext) {
        final DorveFenServerApplicationContext applicationContext = requestContext.getApplicationContext();
        final OlapRuntime runtime = applicationContext.getRuntime();
        return new File(runtime.getInstallWebDirectory(), "dorveFen_error.html");
    }

    /**
     * Routes a request that already passed the license and permission gate. Report templates are
     * rendered. Under "/dorveFen/report" the root redirects to the console and other paths may be
     * forwarded. Everything else is looked up in the docs repository, with trailing-slash
     * redirects and index.html lookup for folders, and 404 when nothing streamable is found.
     */
    protected void
    doHandle(final HttpServletRequest httpRequest,
             final HttpServletResponse httpResponse,
             final DorveFenServerRequestContext requestContext) throws
            ServletException, IOException, OlapRoleAuthorizationException {
        final String servletPath = httpRequest.getServletPath();
        // Uses this class's one-argument getPathInfo, computed from the request URI, not the
        // container's HttpServletRequest.getPathInfo that the folder check further down calls.
        final String resourcePathInfo = getPathInfo(httpRequest);

        // check whether the path targets a report template
        final OlapReportHtmlInfo templateInfo = OlapDocsWebReportingHelper.isReportPathInfo(servletPath, resourcePathInfo);

        if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
            OlapLoggers.DOC_REQUEST.debug("[docs] request doc ServletPath: " + servletPath +
                                          " ResourcePathInfo: " + resourcePathInfo +
                                          (templateInfo != null ? " TemplateInfo:" + templateInfo.isMF() : " TemplateInfo:null"));
        }

        // UX multi-frames
        final Boolean wmf;
        if (templateInfo != null) {
            wmf = templateInfo.isMF();
        } else if (resourcePathInfo != null) {
            // Only requests under "/dorveFen/report" are rewritten or redirected here; a path under
            // any other servlet path is served straight from the repository with wmf set to FALSE.
            if (servletPath.equals("/dorveFen/report")) {
                if (resourcePathInfo.equals("/")) {
                    // redirect to console
                    final String requestURI = httpRequest.getRequestURI();
                    final String redirectURL = httpResponse.encodeRedirectURL(URIUtil.addPaths(requestURI, "console"));
                    if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                        OlapLoggers.DOC_REQUEST.debug("[docs] request doc RedirectURL : " + redirectURL);
                    }
                    httpResponse.sendRedirect(redirectURL);
                    return;
                } else if (!resourcePathInfo.startsWith("/ic3-reporting")) {
                    // Paths under "/dorveFen/report" that lack the "/ic3-reporting" prefix get it
                    // inserted and are forwarded inside the container, not redirected, so the
                    // browser URL is unchanged. For example "/dorveFen/report" plus "/foo.html"
                    // becomes "/dorveFen/report/ic3-reporting/foo.html".
                    final String redirectURL = httpResponse.encodeRedirectURL(
                            URIUtil.addPaths(servletPath, URIUtil.addPaths("/ic3-reporting", resourcePathInfo)));
                    if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                        OlapLoggers.DOC_REQUEST.debug("[docs] request doc ForwardURL : " + redirectURL);
                    }

                    // Check canonical paths
                    final String servletCanPath = new File(servletPath).getCanonicalPath();
                    final String redirectUrlCanPath = new File(redirectURL).getCanonicalPath();
                    if (!redirectUrlCanPath.startsWith(servletCanPath)) {
                        if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                            OlapLoggers.DOC_REQUEST.debug("[docs] request doc : " + resourcePathInfo +
                                                          " NOT FOUND [" + servletCanPath + "][" + redirectUrlCanPath + "]");
                        }
                        replyNotFound(httpRequest, httpResponse, requestContext, resourcePathInfo);
                        return;
                    }

                    // The forward reuses the same request and response objects, so nothing has
                    // been written to the response before this point.
                    final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(redirectURL);

                    dispatcher.forward(httpRequest, httpResponse);
                    return;
                } else {
                    // Paths already under "/ic3-reporting" are not rewritten again. They fall
                    // through to the repository lookup with the multi-frame flag set.
                    wmf = Boolean.TRUE;
                }
            } else {
                wmf = Boolean.FALSE;
            }
        } else {
            wmf = null;
        }

        // start by retrieving the doc repository
        final OlapDocsRepository repository = requestContext.getSessionContext()
                .getDocsRepository(requestContext.asRuntimeContext());
        // create the reqCtxt
        final IOlapDocsRequestContext repReqCtxt = new OlapReportRepositoryRequestContext(requestContext, null, wmf);

        // report templates
        if (templateInfo != null) {
            // Template requests return right after rendering; the repository lookup below applies
            // only to non-template paths.
            if (templateInfo.isMF()) {
                handleReportMF(httpRequest, httpResponse, requestContext, templateInfo);
            } else {
                handleReport(httpRequest, httpResponse, requestContext, templateInfo);
            }
            return;
        }

        // PathInfo is a File
        OlapDocsEntity entity = null;
        if (resourcePathInfo != null) {
            try {
                // A null result means no entity at that URL. A repository error ends the request
                // with the error page instead of a 404.
                entity = repository.retrieveEntityByUrl(repReqCtxt, resourcePathInfo);
                if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                    OlapLoggers.DOC_REQUEST.debug("[docs] request doc ResourcePathInfo: " + resourcePathInfo +
                                                  " entity : " + (entity != null ? "found" : "not-found"));
                }
            } catch (OlapDocsErrorException ex) {
                replyException(httpRequest, httpResponse, requestContext, ex);
                return;
            }
        }

        // The root, a missing sub path, or an entity that is a label (folder-like) is treated as a
        // directory and served through its index.html.
        if (resourcePathInfo == null ||
            resourcePathInfo.equals("/") ||
            (entity != null && entity.isLabel())) {
            // search for index.html
            if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                OlapLoggers.DOC_REQUEST.debug("[docs] request doc Redirect check for ResourcePathInfo: " + resourcePathInfo);
            }

            // A null sub path is checked first, so the container's getPathInfo is reached only
            // when a sub path exists. Without a trailing slash the browser is redirected to the
            // same URI plus "/", for example "/dorveFen/docs" to "/dorveFen/docs/". Relative links
            // in the index page then resolve inside the folder.
            if (resourcePathInfo == null || !httpRequest.getPathInfo().endsWith("/")) {
                // REDIRECT TO ADD TRAILING /
                final String redirect = httpResponse.encodeRedirectURL(URIUtil.addPaths(httpRequest.getRequestURI(), "/"));
                if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                    OlapLoggers.DOC_REQUEST.debug("[docs] request doc Redirect ResourcePathInfo: " + resourcePathInfo + " to: " + redirect);
                }
                httpResponse.sendRedirect(redirect);
                return;
            } else {
                // Lookup welcome use case 
                try {
                    // The sub path already ends with "/" here, so "/reports/" becomes
                    // "/reports/index.html".
                    final String indexHtml = resourcePathInfo + "index.html";
                    entity = repository.retrieveEntityByUrl(repReqCtxt, indexHtml);
                } catch (OlapDocsErrorException e) {
                    // DO NOTHING since 404 will be sent instead ...
                }
            }
        }

        // ERROR NOT FOUND is here or Download doc
        if (entity != null && entity.isDoc()) {
            if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                OlapLoggers.DOC_REQUEST.debug("[docs] request doc : " + resourcePathInfo + " replying");
            }

            // found the doc -> replyDoc
            replyDocFromRepository(httpRequest, httpResponse, requestContext, entity);
            return;
        }

        if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
            OlapLoggers.DOC_REQUEST.debug("[docs] request doc : " + resourcePathInfo + " NOT FOUND");
        }
        // not found
        replyNotFound(httpRequest, httpResponse, requestContext, resourcePathInfo);
    }

    /**
     * Streams one repository document: encoding and MIME type come from the doc file, then every
     * configured application header is set, then the bytes are copied. Any failure ends in the
     * error page.
     */
    private void replyDocFromRepository(final HttpServletRequest httpRequest,
                                        final HttpServletResponse httpResponse,
                                        final DorveFenServerRequestContext requestContext,
                                        final OlapDocsEntity entity) throws IOException {
        try {
            final OlapDocsDocFile doc = entity.getDocFile();

            // Called before any header or byte is written, so whatever it does to the doc file
            // happens before the copy.
            doc.performRequireTenantCacheBusting(entity);

            InputStream in = null;
            try {
                httpResponse.setCharacterEncoding(doc.getEncoding());
                httpResponse.setContentType(doc.getMimeType());

                final OlapReportHeadersConfiguration appHeaders = configuration.getAppHeaders();
                final List<OlapReportHeaderConfiguration> headers = appHeaders.getHeaders();
                // Headers are applied in configuration order with setHeader, so when two entries
                // share a name the later value replaces the earlier one.
                for (OlapReportHeaderConfiguration header : headers) {
                    String name = header.getName();
                    String value = header.getValue();

                    httpResponse.setHeader(name, value);
                }

                // Copy the file to the output stream
                in = doc.getInputStream();
                final ServletOutputStream outputStream = httpResponse.getOutputStream();

                if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                    OlapLoggers.DOC_REQUEST.debug("[docs] request doc (copy started) : " + doc.getFileName());
                }

                // Jetty's IO.copy moves the whole input to the servlet output stream. The flush
                // then pushes buffered bytes to the client before the stream is closed.
                IO.copy(in, outputStream);
                outputStream.flush();

                if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                    OlapLoggers.DOC_REQUEST.debug("[docs] request doc (copy completed) : " + doc.getFileName());
                }
            } catch (IOException ex) {
                OlapLoggers.DOC_REQUEST.error("[docs] request unexpected IO exception", ex);
                // The IOException is wrapped with DOC_FILE_IO_ERROR and the file name. The outer
                // catch turns it into the error page after the finally block has closed the input
                // and disposed the doc.
                throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_IO_ERROR, doc.getFileName(), ex);
            } finally {
                IOUtils.closeQuietly(in);
                // dispose runs on success and on failure, after the input stream is closed.
                doc.dispose();
            }
        } catch (OlapDocsErrorException ex) {
            replyException(httpRequest, httpResponse, requestContext, ex);
        }
    }

    /**
     * Renders a single-frame report template. It requires the dashboard reader role even when the
     * entry check passed through doc management reader. Only the DOCS location is handled. Any
     * other location throws a RuntimeException, which the entry doHandle turns into an error page
     * showing its message.
     */
    private void handleReport(final HttpServletRequest httpRequest,
                              final HttpServletResponse httpResponse,
                              final DorveFenServerRequestContext requestContext,
                              final OlapReportHtmlInfo templateInfo)
            throws IOException, OlapRoleAuthorizationException {
        final String requestURI = httpRequest.getRequestURI();
        final String queryString = httpRequest.getQueryString();

        if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
            OlapLoggers.DOC_REQUEST.debug("[docs] request report : [uri:" + requestURI + "][queryString:" + queryString + "]");
        }

        final OlapRoleApplicationPermissions perms = requestContext.getOlapEngineRequestContext().getApplicationPermissions();
        perms.assertReportDashboardReaderEnabled();

        final OlapReportingLocation location = configuration.getLocation();

        switch (location) {
            case DOCS:
                final OlapReportHtmlOrigin factory = new OlapReportHtmlDocsOrigin(configuration);
                final OlapReportHtml reportHtml = factory.createHtml(requestContext, templateInfo);
                if (reportHtml == null) {
                    // A factory returning null means no template for this request. The 404 message
                    // reports the container's path info rather than the stripped sub path.
                    replyNotFound(httpRequest, httpResponse, requestContext, httpRequest.getPathInfo());
                    return;
                }

                // Report options come from the request parameters "id", "name", "cb", "mode",
                // "menu" and "params". Each absent parameter is passed on as null.
                final String reportUuid = httpRequest.getParameter("id");
                final String reportName = httpRequest.getParameter("name");
                final String reportCallback = httpRequest.getParameter("cb");
                final String reportMode = httpRequest.getParameter("mode");
                final String reportMenu = httpRequest.getParameter("menu");
                final String reportParams = httpRequest.getParameter("params");

                if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
                    OlapLoggers.DOC_REQUEST.debug(String.format("[docs] request report : [id:%s][name:%s][callback:%s][mode:%s][menu:%s][params:%s]",
                                                                reportUuid, reportName, reportCallback, reportMode, reportMenu, reportParams));
                }

                replyReportTemplate(httpRequest, httpResponse, reportHtml, reportUuid,
                                    reportName, reportCallback, reportMode, reportMenu, reportParams);

                break;

            default:
                throw new RuntimeException("internal error: unexpected Web Reporting deployment [" + location + "]");
        }
    }

    /**
     * Encoding and content type are set before getOutputStream so the template's HTML is sent as
     * UTF-8 text/html. The CSRF token may be null when there is no logged-in principal.
     */
    private void replyReportTemplate(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
                                     final OlapReportHtml reportHtml,
                                     @Nullable final String reportUuid,
                                     @Nullable final String reportName,
                                     final String reportCallback,
                                     @Nullable final String reportMode,
                                     @Nullable final String reportMenu,
                                     @Nullable final String reportParams)
            throws IOException {
        httpResponse.setCharacterEncoding(UTF_8);
        httpResponse.setContentType("text/html");

        final ServletOutputStream out = httpResponse.getOutputStream();
        final String csrfToken = getCSRFToken(httpRequest);
        reportHtml.createHtml(out, csrfToken, reportUuid, reportName, reportCallback, reportMode, reportMenu, reportParams);
    }


    /**
     * Multi-frame counterpart of handleReport. It uses the MF factory and ignores the request
     * parameters, and the help flag is only logged.
     */
    private void
    handleReportMF(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
                   final DorveFenServerRequestContext requestContext,
                   final OlapReportHtmlInfo templateInfo) throws IOException, OlapRoleAuthorizationException {
        // Callers dispatch here only for multi-frame templates, so a non-MF info is treated as an
        // internal error.
        if (!templateInfo.isMF()) {
            throw new RuntimeException("internal error: unexpected reporting");
        }
        final boolean help = templateInfo.isHelp();

        final String requestURI = httpRequest.getRequestURI();
        final String queryString = httpRequest.getQueryString();

        if (OlapLoggers.DOC_REQUEST.isDebugEnabled()) {
            OlapLoggers.DOC_REQUEST.debug("[docs] request report : [uri:" + requestURI + "][queryString:" + queryString + "] [help:" + help + "]");
        }
        final OlapRoleApplicationPermissions perms = requestContext.getOlapEngineRequestContext().getApplicationPermissions();
        perms.assertReportDashboardReaderEnabled();

        final OlapReportingLocation location = configuration.getLocation();
        switch (location) {
            case DOCS:
                final OlapReportHtmlOriginMF factory = new OlapReportHtmlDocsOriginMF(configuration);
                final OlapReportHtml reportHtml = factory.createHtml(requestContext, templateInfo);

                if (reportHtml == null) {
                    replyNotFound(httpRequest, httpResponse, requestContext, httpRequest.getPathInfo());
                    return;
                }
                replyReportTemplateMF(httpRequest, httpResponse, reportHtml);
                break;

            default:
                throw new RuntimeException("internal error: unexpected reporting (MF) deployment [" + location + "]");
        }
    }

    private void replyReportTemplateMF(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
                                       final OlapReportHtml reportHtml) throws IOException {
        httpResponse.setCharacterEncoding(UTF_8);
        httpResponse.setContentType("text/html");
        // Unlike the single-frame reply, the multi-frame page is marked no-store.
        httpResponse.addHeader(HttpHeader.CACHE_CONTROL.asString(), "no-store");

        final ServletOutputStream out = httpResponse.getOutputStream();
        final String csrfToken = getCSRFToken(httpRequest);
        reportHtml.createHtmlMF(out, csrfToken);
    }


    @Nullable
    private String getCSRFToken(final HttpServletRequest httpRequest) {
        String csrfToken;
        // getSession(false) avoids creating a session just to read the token; the token is null
        // when there is no session or no principal stored under "dorveFen.principal".
        final HttpSession session = httpRequest.getSession(false);
        if (session != null) {
            final OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
            if (principal != null) {
                csrfToken = principal.getCSRFToken();
            } else {
                csrfToken = null;
            }
        } else {
            csrfToken = null;
        }
        return csrfToken;
    }

}
