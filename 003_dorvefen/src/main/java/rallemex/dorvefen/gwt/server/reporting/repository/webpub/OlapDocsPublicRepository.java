/*
 * Publishes a web public directory as a docs repository whose URLs sit under a fixed one-entry
 * root. Construction passes the superclass a factory. When invoked, the factory logs and builds a
 * file repository over the runtime's virtual file system, rooted at the given directory and using
 * the mime types the superclass supplies. Label and document permissions use the same rule: write
 * for administrators and doc administrators, and read for all other sessions. No session therefore
 * gets null permissions. Asking for discussion support throws.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.webpub;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntityRepositoryType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDashboardAppInfo;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsMimeTypes;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsPermsBypass;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepositoryFactory;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.configuration.DorveFenMimeTypesConfiguration;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.Repository;
import rallemex.dorvefen.server.repository.RepositoryException;
import rallemex.dorvefen.server.repository.fs.FileRepository;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Serves the web public directory as a docs repository, addressed under the "dorveFen" URL root.
 */
public class OlapDocsPublicRepository extends OlapDocsRepository {
  /**
   * Returned by getDocUrl as this repository's URL root.
   */
  public static final OlapPath URL_WEB_PUB_ROOT = OlapPath.create(OlapPathEntry.create("dorveFen"));

  public OlapDocsPublicRepository(OlapRuntime runtime,
                                  OlapDashboardAppInfo dashboardAppInfo,
                                  File webPubDirectory,
                                  @Nullable DorveFenMimeTypesConfiguration mimeTypesConfiguration) {
    super(dashboardAppInfo, null, mimeTypesConfiguration,
        new OlapDocsRepositoryFactory() {
          @Override
          public Repository create(OlapDocsMimeTypes mimeTypes) throws RepositoryException {
            OlapLoggers.DOC_REPOSITORY.info("[docs] create docs (public) repository");
            // The repository is rooted at the configured webPubDirectory and uses the runtime's
            // virtual file system, unlike the file-system repository, which is given its file
            // system directly.
            return FileRepository.create(runtime.getVfs(), false, mimeTypes, webPubDirectory, false);
          }
        });
  }

  @Override
  public SbiDiscussionManager getDiscussionManager() {
    // Throws an unchecked exception, so no discussion manager ever exists for this repository.
    throw new RuntimeException("internal error : Web public repository does not support discussion");
  }

  @Override
  public OlapDocsEntityRepositoryType getType() {
    return OlapDocsEntityRepositoryType.WEB_PUB;
  }

  @Override
  public OlapPath getDocUrl() {
    return URL_WEB_PUB_ROOT;
  }

  @Override
  @Nullable
  public OlapDocsPermissions getLabelNodePermissions(OlapDocsSessionR osc,
                                                     Node node,
                                                     @Nullable OlapDocsPermsBypass bypass)
      throws OlapDocsErrorException {
    // Node and bypass are not consulted, so a given session gets the same answer for every label.
    if (osc.isAdministrator() || osc.isDocAdministrator()) {
      return OlapDocsPermissions.WRITE;
    }
    return OlapDocsPermissions.READ;
  }

  @Override
  @Nullable
  public OlapDocsPermissions getDocNodePermissions(OlapDocsSessionR osc,
                                                   Node node,
                                                   @Nullable OlapDocsPermsBypass bypass)
      throws OlapDocsErrorException {
    // Mirrors getLabelNodePermissions, so documents and labels share one access rule; change both
    // together.
    if (osc.isAdministrator() || osc.isDocAdministrator()) {
      return OlapDocsPermissions.WRITE;
    }
    return OlapDocsPermissions.READ;
  }
}
