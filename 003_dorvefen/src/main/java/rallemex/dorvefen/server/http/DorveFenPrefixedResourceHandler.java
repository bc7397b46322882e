/*
 * Removes a fixed leading prefix from each requested path before the base handler resolves it,
 * rejecting paths where the prefix is only part of the first segment.
 */
package rallemex.dorvefen.server.http;

import java.io.IOException;

import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.util.resource.Resource;

public abstract class DorveFenPrefixedResourceHandler extends DorveFenResourceHandler {
  final protected String prefix;

  public DorveFenPrefixedResourceHandler(String whoami,String webPath, String absPath, String prefix) {
    super(whoami,false, webPath, absPath);
    this.prefix = prefix;
  }

  public DorveFenPrefixedResourceHandler(String webPath, String absPath, String prefix, ResourceService resourceService) {
    super(webPath, absPath, resourceService);
    this.prefix = prefix;
  }

  @Override
  public Resource getResource(String path) throws IOException {
    // With prefix "/pub", "/pub/a.js" resolves as "/a.js" and "/public" leaves "lic", giving null;
    // paths without the prefix pass through unchanged.
    if ((path != null) && path.startsWith(this.prefix)) {
      path = path.substring(this.prefix.length());
      if (!path.startsWith("/")) {
        return null;
      }
    }
    return super.getResource(path);
  }
}
