/*
 * Serves help files for dashboards from a prefix-stripped path, registering the parent handler
 * under the name "help-dashboards" with a non-default flag of false.
 */
package rallemex.dorvefen.server.http;

import java.io.IOException;

import org.eclipse.jetty.util.resource.Resource;

public class DorveFenDashboardsHelpResourceHandler extends DorveFenPrefixedResourceHandler {
  public DorveFenDashboardsHelpResourceHandler(String webPath, String absPath, String prefix) {
    super("help-dashboards", webPath, absPath, prefix);
  }

  @Override
  public Resource getResource(String path) throws IOException {
    return super.getResource(path);
  }
}
