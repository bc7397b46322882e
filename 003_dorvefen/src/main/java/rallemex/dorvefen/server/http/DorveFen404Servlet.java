/*
 * Serves the not-found page and sends requests for the three old console page names to "console"
 * instead. doGet either redirects or hands off to doReply404, which sends the container's own 404
 * when no page resource exists. Otherwise it streams the HTML template with a 404 status. While
 * streaming, it rewrites relative image paths and fills the $message$ placeholder. The static flag
 * missing is shared by every instance and decides which message text goes into the page.
 */
package rallemex.dorvefen.server.http;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.jetbrains.annotations.Nullable;

public class DorveFen404Servlet extends HttpServlet
{
    /**
     * Static and mutable, so setting it changes the message for every later 404 from any instance;
     * while true, a fixed notice replaces the not-found text and the request path.
     */
    public static boolean missing = false;

    private static final long serialVersionUID = -3000284422795807870L;

    /**
     * Constructor for DorveFen404Servlet.
     */
    public DorveFen404Servlet()
    {
        super();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doGet(
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException
    {
        String uri = request.getRequestURI();
        // These are suffix matches, so "/a/mydorveFen.html" also redirects, to "/a/myconsole".
        if ((uri != null)
                && (uri.endsWith("dorveFen.html")
                || uri.endsWith("dorveFen_en.html")
                || uri.endsWith("dorveFen_fr.html"))) {
            // Only the matched file name is swapped and the path before it is kept, e.g.
            // "/dorveFen/dorveFen_fr.html" becomes "/dorveFen/console".
            String redirect = uri
                    .replace("dorveFen.html", "console")
                    .replace("dorveFen_en.html", "console")
                    .replace("dorveFen_fr.html", "console");
            // The servlet API may add the session id to the URL here when the client doesn't use
            // cookies.
            redirect = response.encodeRedirectURL(redirect);
            response.sendRedirect(redirect);
            // Return at once: the redirect commits the response, so no 404 body may follow it.
            return;
        }
        ServletContext servletContext = getServletContext();
        // getResource returns null when the context has no such page, which selects the plain
        // container 404.
        URL pageNotFound = servletContext.getResource("/dorveFen_errorNotFound.html");
        doReply404(request, response, pageNotFound);
    }

    /**
     * Public and static so other code can reply with the same page, given its URL.
     */
    public static void doReply404 (HttpServletRequest request,
            HttpServletResponse response,
            @Nullable URL pageNotFound)
            throws IOException
    {
        if (pageNotFound == null) {
            doReplyDefault404(response);
            return;
        }
        doReplyDorveFen404(request, response, pageNotFound);
    }

    private static void doReplyDefault404 (HttpServletResponse response) throws IOException {
        // sendError lets the container render its own error page with this message.
        response.sendError(404, "We're sorry, but the page you were looking for doesn't exist.");
    }

    /**
     * Write failures are only logged, never rethrown, so the caller returns normally even if the
     * page was not fully sent.
     */
    private static void doReplyDorveFen404(
            HttpServletRequest request,
            HttpServletResponse response,
            URL pageNotFound
    ) {
        try {
            doReplyDorveFen404unsafe(request, response,pageNotFound);
        } catch (URISyntaxException | IOException ex) {
            OlapLoggers.GENERAL.warn("page not found reply error", ex);
        }
    }

    private static void doReplyDorveFen404unsafe(
            HttpServletRequest request,
            HttpServletResponse response,
            URL pageNotFound
    ) throws IOException, URISyntaxException
    {
        // The charset must be set before getWriter is called, or the writer would not use UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.setStatus(404, null);
        // A null value clears these headers, and together with Cache-Control this keeps the 404
        // page out of caches.
        response.setHeader(HttpHeader.EXPIRES.asString(), null);
        response.setHeader(HttpHeader.LAST_MODIFIED.asString(), null);
        response.setHeader(HttpHeader.CACHE_CONTROL.asString(), "must-revalidate,no-cache,no-store");
        response.setContentType(MimeTypes.Type.TEXT_HTML_UTF_8.toString());
        String line1, line2;
        if (!missing) {
            String uri = request.getRequestURI();
            line1 ="We're sorry, but the page you were looking for doesn't exist.";
            // The path is escaped because it is echoed into HTML, e.g. "/a<b" is written as
            // "/a&lt;b".
            line2 = (uri != null) ? "<br>Page : " + StringEscapeUtils.escapeHtml(uri) : "";
        } else {
            line1 = "You are using an unlicensed version of dorveFen.";
            line2 = "<br>Please <a href='https://licensing.example/request-license' target='_blank'>contact</a> the dorveFen team to obtain a valid license.";
        }
        Writer out = response.getWriter();
        // The template is read through java.io.File, so the resource URL must use the file scheme.
        File                asFile  = new File(pageNotFound.toURI());
        BufferedReader      in      = new BufferedReader(new InputStreamReader(new FileInputStream(asFile), StandardCharsets.UTF_8));
        try {
            String  line;
            while ((line = in.readLine()) != null) {
                // Relative image references in single or double quotes become absolute, e.g.
                // src="images/x.png" becomes src="/dorveFen/images/x.png", so they resolve at any
                // request depth.
                line = line.replace("'images/","'/dorveFen/images/");
                line = line.replace("\"images/","\"/dorveFen/images/");
                // Every line containing the placeholder gets the two-part message; lines without
                // it pass unchanged.
                line = line.replace("$message$", line1 + line2);
                out.write(line);
                out.write("\n");
            }
            out.close();
        }
        finally {
            // The reader is closed here even when writing fails; the writer is closed only on
            // success.
            IOUtils.closeQuietly(in);
        }
    }
}
