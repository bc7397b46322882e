/*
 * Exposes the server file system as a docs repository addressed at the root URL, with visibility
 * fixed at construction. The factory handed to the superclass builds the underlying file
 * repository. It builds an empty one when the file system is hidden, a constrained one when the
 * file system reports constraints, and otherwise one rooted at "/". Permissions follow the same
 * flag: a hidden repository yields null permissions. Otherwise administrators and doc
 * administrators get write access and every other session gets read access. Discussion is not
 * supported.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.webpub;

import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntityRepositoryType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDashboardAppInfo;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsPermsBypass;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.configuration.DorveFenMimeTypesConfiguration;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.fs.FileRepository;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapDocsFileSystemRepository extends OlapDocsRepository {
  private final boolean fileSystemVisible;

  public OlapDocsFileSystemRepository(OlapDashboardAppInfo dashboardAppInfo,
                                      OlapFileSystem fileSystem,
                                      boolean fileSystemVisible,
                                      @Nullable DorveFenMimeTypesConfiguration mimeTypesConfiguration) {
    // The lambda reads the constructor parameter fileSystemVisible rather than the field, so it
    // does not depend on the field, which is assigned only after super returns.
    super(dashboardAppInfo, null, mimeTypesConfiguration,
        mimeTypes -> {
          OlapLoggers.DOC_REPOSITORY.info("[docs] create docs (file system) repository");
          if (!fileSystemVisible) {
            return FileRepository.empty(fileSystem.getVfs(), mimeTypes);
          }

          if (fileSystem.isConstraint()) {
            return FileRepository.create(mimeTypes, fileSystem, false);
          }

          return FileRepository.create(fileSystem.getVfs(), false, mimeTypes, new File("/"), false);
        });
    this.fileSystemVisible = fileSystemVisible;
  }

  @Override
  public SbiDiscussionManager getDiscussionManager() {
    // Every call fails with an unchecked exception, so callers must not ask this repository for a
    // discussion manager.
    throw new RuntimeException("internal error : docs (file system) repository does not support discussion");
  }

  @Override
  public OlapDocsEntityRepositoryType getType() {
    return OlapDocsEntityRepositoryType.FILE_SYSTEM;
  }

  public boolean isEnabled() {
    return fileSystemVisible;
  }

  @Override
  public OlapPath getDocUrl() {
    return OlapPath.ROOT;
  }

  @Override
  @Nullable
  public OlapDocsPermissions getLabelNodePermissions(OlapDocsSessionR session, Node node, @Nullable OlapDocsPermsBypass bypass) {
    return getNodePermissions(session);
  }

  @Override
  @Nullable
  public OlapDocsPermissions getDocNodePermissions(OlapDocsSessionR session, Node node, @Nullable OlapDocsPermsBypass bypass) {
    return getNodePermissions(session);
  }

  /**
   * Both permission methods ignore the node and bypass; the result depends only on the visibility
   * flag and the session's administrator roles.
   */
  private OlapDocsPermissions getNodePermissions(OlapDocsSessionR session) {
    if (!fileSystemVisible) {
      return null;
    }

    if (session.isAdministrator() || session.isDocAdministrator()) {
      return OlapDocsPermissions.WRITE;
    }

    return OlapDocsPermissions.READ;
  }
}
