/*
 * Jetty DefaultServlet that serves the console UI from the install UX directory under
 * /dorveFen/console. It strips the mount prefix before resolving resources, and takes init
 * parameters from the static configuration. A custom ResourceService forwards missing root, admin,
 * builder and mdx paths to index.html and sends the install's 404 page for other missing paths.
 * When CSRF handling is on and the session principal has a CSRF token, index.html is served from a
 * per-request temporary copy. In that copy a placeholder is replaced by the token, and the copy is
 * sent with Cache-Control no-store.
 */
package rallemex.dorvefen.ux.processor.servlet;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemTmpReason;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.tests.CdTestUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.http.DorveFen404Servlet;
import rallemex.dorvefen.ux.processor.conf.UxApiComponentConfiguration;
import rallemex.dorvefen.ux.processor.conf.UxComponentConfiguration;
import rallemex.dorvefen.ux.processor.conf.UxStaticComponentConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.ResourceHttpContent;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;

public class UxStaticServlet extends DefaultServlet {

    private static final long serialVersionUID = -719655617543201558L;

    private final OlapRuntime runtime;
    private final UxComponentConfiguration configuration;

    /**
     * The resource service is built before the fields are set, so it gets runtime and
     * configuration as arguments rather than through this instance.
     */
    public UxStaticServlet(OlapRuntime runtime, File tmpDirectory, UxComponentConfiguration configuration) {
        super(new MyResourceService(runtime, tmpDirectory, configuration));
        this.runtime = runtime;
        this.configuration = configuration;
    }

    public String getEntryPoint() {
        return ("/dorveFen/console/*");
    }

    /**
     * Lookup order: resourceBase always comes from the runtime's UX install directory and
     * configuration cannot override it. Other names first check a matching param in the static
     * configuration, then the container's own init parameters.
     */
    @Override
    public String getInitParameter(String name) {
        if ("resourceBase".equals(name)) {
            return (runtime.getInstallUxDirectory().getAbsolutePath());
        }
        UxStaticComponentConfiguration conf = configuration.getUxStaticConf();
        if (conf != null) {
            String param = conf.getInitParameter(name);
            if (param != null) {
                return (param);
            }
        }
        return (super.getInitParameter(name));
    }

    /**
     * Example: /dorveFen/console/js/app.js is resolved as /js/app.js against the resource base,
     * and paths without the prefix are resolved unchanged. A null or non-existent resource is
     * returned as is, for the superclass to treat as not found.
     */
    @Override
    public Resource getResource(String pathInContext) {
        if (OlapLoggers.UX_REQUEST_URL.isDebugEnabled()) {
            OlapLoggers.UX_REQUEST_URL.debug("[UX] (static) 1: " + pathInContext);
        }
        if (pathInContext.startsWith("/dorveFen/console")) {
            pathInContext = pathInContext.substring("/dorveFen/console".length());

            if (OlapLoggers.UX_REQUEST_URL.isDebugEnabled()) {
                OlapLoggers.UX_REQUEST_URL.debug("[UX] (static) 2: " + pathInContext);
            }
            final Resource rsc = super.getResource(pathInContext);
            if ((rsc == null) || !rsc.exists()) {
                if (OlapLoggers.UX_REQUEST_URL.isDebugEnabled()) {
                    OlapLoggers.UX_REQUEST_URL.debug("[UX] (static) 3: " + ((rsc == null) ? "<null>" : "<not-found>"));
                }
                return (rsc);
            } else {
                if (OlapLoggers.UX_REQUEST_URL.isDebugEnabled()) {
                    OlapLoggers.UX_REQUEST_URL.debug("[UX] (static) 3: " + rsc.getName());
                }
                return (rsc);
            }
        } else {
            return (super.getResource(pathInContext));
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doGet(req, resp);
    }

    static class MyResourceService extends ResourceService {

        private final OlapRuntime runtime;
        private final File tmpDirectory;
        /**
         * Fixed at construction. It is false when there is no configuration or no api section, and
         * sendData then skips the token rewrite.
         */
        private final boolean withCSRF;

        MyResourceService(OlapRuntime runtime, File tmpDirectory, UxComponentConfiguration configuration) {
            this.runtime = runtime;
            this.tmpDirectory = tmpDirectory;
            UxApiComponentConfiguration apiConfiguration = configuration != null ? configuration.getUxApiConf() : null;
            this.withCSRF = (apiConfiguration != null) ? apiConfiguration.isWithCSRF() : false;
        }

        @Override
        protected void notFound(final HttpServletRequest req, HttpServletResponse rsp) throws IOException {

            final String pathInfo = req.getPathInfo();
            // An empty path, the root, and any path starting with /admin, /builder or /mdx are
            // answered by forwarding to index.html. For example, /admin/users returns the console
            // page instead of a 404.
            if (pathInfo == null || pathInfo.equals("") || pathInfo.equals("/") || pathInfo.startsWith("/admin") || pathInfo.startsWith("/builder")
                    || pathInfo.startsWith("/mdx")) {
                try {
                    final RequestDispatcher dispatcher = req.getRequestDispatcher("/dorveFen/console/index.html");
                    dispatcher.forward(req, rsp);
                    return;
                } catch (ServletException ex) {
                    // When the forward throws ServletException, the error is logged and the code
                    // falls through to the 404 page.
                    OlapLoggers.UX_REQUEST.error("index.html error", ex);
                }
            }

            // The 404 page is read from the install web directory, not from the UX directory.
            final String webPath = runtime.getInstallWebDirectory().getAbsolutePath();

            final File pageNotFound = new File(webPath, "dorveFen_errorNotFound.html");
            URL pageNotFoundURL = pageNotFound.toURI().toURL();
            DorveFen404Servlet.doReply404(req, rsp, pageNotFoundURL);
        }

        /**
         * Runs the default header logic first. Then, for temporary index.html copies, it replaces
         * any Cache-Control value with no-store. This applies only when the response is Jetty's
         * own Response, because the header fields are edited directly.
         */
        @Override
        protected void putHeaders(HttpServletResponse response, HttpContent content, long contentLength) {
            super.putHeaders(response, content, contentLength);
            Resource resource = content.getResource();
            if (resource instanceof MyTemporaryPathResource) {
                MyTemporaryPathResource temporaryPathResource = (MyTemporaryPathResource) resource;
                if (temporaryPathResource.noCache && response instanceof Response) {
                    Response jettyResponse = (Response) response;
                    HttpFields.Mutable headers = jettyResponse.getHttpFields();
                    if (OlapLoggers.UX_REQUEST_URL.isDebugEnabled()) {
                        OlapLoggers.UX_REQUEST_URL.debug("[UX] (static) 4: [no CACHE_CONTROL] " + resource.getName());
                    }
                    headers.remove(HttpHeader.CACHE_CONTROL);
                    headers.put(HttpHeader.CACHE_CONTROL, "no-store");
                }
            }
        }

        @Override
        protected boolean sendData(HttpServletRequest request, HttpServletResponse response, boolean include, HttpContent content, Enumeration<String> reqRanges)
                throws IOException {

            // The token rewrite runs only when the api configuration enables CSRF and
            // CdTestUtils.CSRF_TOKEN_VALIDATION_OFF is false; otherwise the content goes straight
            // to the final send.
            if (!CdTestUtils.CSRF_TOKEN_VALIDATION_OFF && withCSRF) {
                boolean handled = false;
                if (content instanceof ResourceHttpContent) {
                    Resource resource = content.getResource();
                    if (resource instanceof PathResource) {
                        final String name = resource.getName();
                        // Matching is by name suffix, so any file resource whose name ends in
                        // index.html is rewritten.
                        if (name.endsWith("index.html")) {
                            final HttpContent indexContent = MyTemporaryPathResource.setupIndexHtml(runtime, tmpDirectory, request, response, (PathResource) resource, (ResourceHttpContent) content);
                            // A different object means a temporary copy was made. When
                            // setupIndexHtml returns the original content (no token, or a file
                            // error), handled stays true and the final call below sends the
                            // original.
                            if (indexContent != content) {
                                boolean sent = super.sendData(request, response, include, indexContent, reqRanges);
                                // Release happens only after a successful send.
                                // MyTemporaryPathResource.close() is what deletes the temporary
                                // file.
                                if (sent) {
                                    indexContent.release();
                                }
                                return sent;
                            }
                            handled = true;
                        }
                    }
                }
                // Any resource other than an index.html file resource is sent unchanged.
                if (!handled) {
                    return super.sendData(request, response, include, content, reqRanges);
                }
            }

            boolean sent = super.sendData(request, response, include, content, reqRanges);
            return sent;
        }

    }

    /**
     * PathResource over a temporary file that it owns: close() deletes the file, and noCache marks
     * it for the no-store header in putHeaders.
     */
    static class MyTemporaryPathResource extends PathResource {

        private final File file;
        private final boolean noCache;

        MyTemporaryPathResource(File file, Path fullPath, boolean noCache) {
            super(fullPath);
            this.file = file;
            this.noCache = noCache;
        }

        @Override
        public void close() {
            CdVFileSystemUtils.deleteQuietly(file);
        }

        /**
         * Returns the original content unchanged when there is no session, no principal or an
         * empty token, or when the temporary file cannot be created. Otherwise it copies the
         * resource to a temporary file, reads the copy as UTF-8, and replaces the placeholder with
         * the token. It can also insert a script, then writes the copy back and returns new
         * text/html content over it.
         */
        static HttpContent setupIndexHtml(OlapRuntime runtime, File tmpDirectory, HttpServletRequest request, HttpServletResponse response, final PathResource resource,
                                          ResourceHttpContent content) {
            String csrfToken;
            HttpSession session = request.getSession(false);
            if (session != null) {
                OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
                csrfToken = principal != null ? principal.getCSRFToken() : null;
            } else {
                csrfToken = null;
            }
            if (CdStringUtils.isEmpty(csrfToken)) {
                return (content);
            }

            final CdVFileSystem vfs = runtime.getVfs();
            final File indexHtmlFile;
            try {
                indexHtmlFile = vfs.createTmpFile(CdVFileSystemTmpReason.SERVER_UI_INDEX_HTML, tmpDirectory);
            } catch (IOException ex) {
                OlapLoggers.UX_REQUEST.error("[UX] setup index.html file error", ex);
                return (content);
            }

            try {
                // try-with-resources closes both streams before the copy is read back.
                try (InputStream in = resource.getInputStream(); OutputStream out = new FileOutputStream(indexHtmlFile)) {
                    IOUtils.copyLarge(in, out);
                }

                final Path indexHtmlPath = indexHtmlFile.toPath();
                final Charset charset = StandardCharsets.UTF_8;

                String indexHtmlContent = Files.readString(indexHtmlPath, charset);
                if (!CdStringUtils.isEmpty(csrfToken)) {
                    // Every occurrence of the placeholder text is replaced. A page without the
                    // placeholder is served as copied.
                    indexHtmlContent = indexHtmlContent.replace("ic3-CSRF-Token (DO NOT REMOVE - USED TO GENERATE FILES)", csrfToken);
                }

                // Only when the system property ic3.livedemo is exactly "true" is a script block
                // inserted in place of each closing head tag. The tag itself is kept after the
                // script.
                final boolean livedemo = "true".equals(System.getProperty("ic3.livedemo"));
                if (livedemo) {
                    indexHtmlContent = indexHtmlContent.replace("</head>",
                            "<!-- Launched -->\n<script>\n    !function(i,s,o,g,r,a,m){i.Ip2cObject=o;i[o]||(i[o]=function(){\n    (i[o].q=i[o].q||[]).push(arguments)});i[o].l=+new Date;r=s.createElement(g);\n    a=s.getElementsByTagName(g)[0];r.src='//reveal.ip2c.net/YOUR_IP2C_ID.js';\n    a.parentNode.insertBefore(r,a)}(window,document,'ip2c','script');\n            \n    ip2c('verify', 'YOUR_IP2C_ID');\n</script>\n</head>");
                }

                Files.write(indexHtmlPath, indexHtmlContent.getBytes(charset));

                MyTemporaryPathResource myResource = new MyTemporaryPathResource(indexHtmlFile, indexHtmlPath, true);
                // The content type is fixed to text/html, and the buffer size follows the
                // response's buffer size.
                content = new ResourceHttpContent(myResource, "text/html", response.getBufferSize());
            } catch (IOException ex) {
                CdVFileSystemUtils.deleteQuietly(indexHtmlFile);
                OlapLoggers.UX_REQUEST.error("[UX] setup index.html file error", ex);
            }
            return (content);
        }
    }

}
