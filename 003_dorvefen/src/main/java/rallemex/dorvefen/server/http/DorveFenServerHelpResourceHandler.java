package rallemex.dorvefen.server.http;

import rallemex.dorvefen.directories.impl.OlapDocsRepositoryDirectoryConfiguration;

import java.io.File;
import java.io.IOException;

import org.eclipse.jetty.util.resource.Resource;

/**
 * Serves server help under /dorveFen/help and hands the dashboards part of the docs to a second
 * handler rooted in the docs repository.
 */
public class DorveFenServerHelpResourceHandler
  extends DorveFenPrefixedResourceHandler
{
  private static final String PREFIX = "/dorveFen/help";

  public DorveFenServerHelpResourceHandler(String                               webPath,
                                         String                               absPath,
                                         OlapDocsRepositoryDirectoryConfiguration docsRepository) {
    super("help-server",
          webPath,
          absPath,
          PREFIX);
    // Dashboards help comes from ic3-reporting/app inside the docs repository, not from absPath.
    String absPathD = new File(docsRepository.asFile(),
                               "ic3-reporting/app")
                        .getAbsolutePath();
    dashboards = new DorveFenDashboardsHelpResourceHandler(webPath,
                                                         absPathD,
                                                         PREFIX);
  }

  @Override
  public Resource getResource(String path) throws IOException {
    String pathO = path;
    if (path != null) {
      if (path.startsWith(prefix)) {
        /*
         * Currently we do not distinguish between the "dashboards" and the
         * "server" documentation because we have only one documentation
         * structure and the doggy-bag json file, i.e. toc-<bla>.json5 is
         * used as a kind of "default-filter" (lame but ok).
         */
        path = path.substring(prefix.length());
        // A bare "/dorveFen/help" maps to the help index page.
        if (path.isEmpty()) {
          path = "/index.html";
        }
        // Rejects paths such as "/dorveFen/helpx" that share the prefix without a segment boundary.
        if (!path.startsWith("/")) {
          return null;
        }
        if (isDashboardsContent(path)) {
          // The original path, prefix included, is passed because the dashboards handler is given
          // the same prefix and strips it itself.
          return dashboards.getResource(pathO);
        }
      }
    }
    return super.getResource(path);
  }

  private boolean isDashboardsContent(String path) {
    // Under /doc everything belongs to dashboards except toc-server.json5 and anything in a
    // /server/ folder; e.g. "/doc/a/server/x.md" stays with the server handler.
    if (path.startsWith("/doc")) {
      return !path.endsWith("toc-server.json5") &&
               !path.contains("/server/");
    }
    return false;
  }

  private final DorveFenDashboardsHelpResourceHandler   dashboards;
}
