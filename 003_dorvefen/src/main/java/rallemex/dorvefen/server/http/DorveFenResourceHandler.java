/*
 * Serves static files from a directory on disk through Jetty's ResourceHandler, with a custom
 * ResourceService that changes three things. A request for /index.html is redirected to the
 * console, a directory request gets the not-found page, and a file whose name contains "nocache"
 * gets a revalidate-every-time Cache-Control instead of the handler-wide one. The outer handler
 * builds the service, sets the resource base and cache policy, and logs each existing resource it
 * resolves. The service then handles GET and writes the response headers.
 */
package rallemex.dorvefen.server.http;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.PreEncodedHttpField;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;

public class DorveFenResourceHandler
  extends ResourceHandler
{
  public DorveFenResourceHandler(String whoami,
                               boolean redirectWelcome,
                               String webPath,
                               String absPath) {
    // The not-found page is read from webPath, while files are served from absPath.
    this(webPath,
         absPath,
         new DorveFenResourceService(whoami,
                                   redirectWelcome,
                                   webPath));
  }

  public DorveFenResourceHandler(String webPath,
                               String absPath,
                               ResourceService resourceService) {
    super(resourceService);
    this.webPath = webPath;
    // 604800 seconds is seven days; files that take the nocache branch in putHeaders send
    // max-age=0 instead.
    setCacheControl("public, max-age=604800");
    setResourceBase(absPath);
  }

  @Override
  public Resource getResource(String path) throws IOException {
    Resource rsc = super.getResource(path);
    // Only resources that exist are logged, so misses stay out of the docs debug log; the lookup
    // result is returned either way, even when it is null or missing.
    if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled() &&
          rsc != null && rsc.exists()) {
      OlapLoggers.DOC_REPOSITORY.debug("[docs] GOT (static) " + path);
    }
    return rsc;
  }

  static class DorveFenResourceService
    extends ResourceService
  {
    DorveFenResourceService(String whoami,
                          boolean redirectWelcome,
                          String webPath) {
      this.whoami          = whoami;
      this.redirectWelcome = redirectWelcome;
      this.webPath         = webPath;
    }

    @Override
    public boolean doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException {
      // When redirectWelcome is false, the base doGet runs unchanged.
      if (redirectWelcome) {
        /*
         * Do redirection
         */
        boolean _pathInfoOnly = isPathInfoOnly();
        String servletPath = null;
        String pathInfo = null;
        // For an included request, the path comes from the include attributes. When the include
        // servlet path is absent, it falls back to the request's own servlet path and path info.
        // With pathInfoOnly, the servlet path is "/", so only the path info counts.
        boolean included =
          request.getAttribute(
            RequestDispatcher.INCLUDE_REQUEST_URI) != null;
        if (included) {
          servletPath = _pathInfoOnly
                          ? URIUtil.SLASH
                          : (String)request.getAttribute(
                              RequestDispatcher.INCLUDE_SERVLET_PATH);
          pathInfo = (String)request.getAttribute(
                        RequestDispatcher.INCLUDE_PATH_INFO);
          if (servletPath == null) {
            servletPath = request.getServletPath();
            pathInfo    = request.getPathInfo();
          }
        }
        else {
          servletPath = (_pathInfoOnly ? URIUtil.SLASH
                                       : request.getServletPath());
          pathInfo = request.getPathInfo();
        }
        String pathInContext = URIUtil.addPaths(servletPath,
                                                pathInfo);
        // Only the exact path /index.html redirects; with context "/app" the client is sent to
        // "/app/dorveFen/console".
        if ("/index.html".equals(pathInContext)) {
          String redirect = URIUtil.addPaths(
                              request.getContextPath(),
                              "/dorveFen/console");
          // Returning true marks the request as handled, so no file lookup follows the redirect.
          response.sendRedirect(response.encodeRedirectURL(
                                           redirect));
          return true;
        }
      }
      return super.doGet(request,
                         response);
    }

    protected void notFound(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {
    }

    protected void sendDirectory(HttpServletRequest request,
                                 HttpServletResponse response,
                                 Resource resource,
                                 String pathInContext) throws IOException {
      // A directory request never gets a listing; it gets the dorveFen_errorNotFound.html page
      // from the webPath directory instead.
      File pageNotFound = new File(webPath,
                                   "dorveFen_errorNotFound.html");
      URL pageNotFoundURL = pageNotFound.toURI().toURL();
      DorveFen404Servlet.doReply404(request,
                                  response,
                                  pageNotFoundURL);
    }

    @Override
    protected void putHeaders(HttpServletResponse response,
                              HttpContent content,
                              long contentLength) {
      Resource resource = content.getResource();
      if (resource != null) {
        String name = resource.getName();
        // The match is on the resource name, so any name containing "nocache", such as
        // app.nocache.js, takes the no-cache branch.
        if (name.contains("nocache")) {
          putHeadersForNoCache(response,
                               content,
                               contentLength);
          return;
        }
      }
      super.putHeaders(response,
                       content,
                       contentLength);
    }

    private void putHeadersForNoCache(HttpServletResponse response,
                                      HttpContent content,
                                      long contentLength) {
      // max-age=0 with must-revalidate makes clients check back on every use, unlike the seven-day
      // value set on the handler.
      HttpField _cacheControl = new PreEncodedHttpField(HttpHeader.CACHE_CONTROL,
                                                        "public, max-age=0, must-revalidate");
      // Etags and Accept-Ranges follow the service's own settings, so the no-cache branch only
      // changes Cache-Control.
      boolean _etags = isEtags();
      boolean _acceptRanges = isAcceptRanges();
      PreEncodedHttpField ACCEPT_RANGES = new PreEncodedHttpField(HttpHeader.ACCEPT_RANGES,
                                                                  "bytes");
      // A Jetty Response takes the fields directly, and put replaces any existing value. Any other
      // response goes through the static helper and setHeader, which also replaces.
      if (response instanceof Response) {
        Response r = (Response)response;
        r.putHeaders(content,
                     contentLength,
                     _etags);
        HttpFields.Mutable f = r.getHttpFields();
        if (_acceptRanges) {
          f.put(ACCEPT_RANGES);
        }
        if (_cacheControl != null) {
          f.put(_cacheControl);
        }
      }
      else {
        Response.putHeaders(response,
                            content,
                            contentLength,
                            _etags);
        if (_acceptRanges) {
          response.setHeader(ACCEPT_RANGES.getName(),
                             ACCEPT_RANGES.getValue());
        }
        if (_cacheControl != null) {
          response.setHeader(_cacheControl.getName(),
                             _cacheControl.getValue());
        }
      }
    }

    final String   whoami;
    final boolean  redirectWelcome;
    final String   webPath;
  }

  final String      webPath;
}
