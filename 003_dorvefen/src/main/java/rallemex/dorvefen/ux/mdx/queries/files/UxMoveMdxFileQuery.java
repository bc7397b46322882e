/*
 * Renames a directory in the MDX query repository for a UX request. The tree id, parent node and
 * old and new names are turned into repository paths, checked, and then passed to the repository's
 * renameTo. A move can only be performed when the request names the fixed query tree id and sets
 * the directory flag; every other case gets a not-performed action, not an error. Both directories
 * are made canonical and must stay under the repository base directory before anything is renamed.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.dorvefen.gwt.server.repository.MdxQueryRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public class UxMoveMdxFileQuery extends UxAbstractMdxFilesQuery {
  private final String treeId;
  @Nullable private final String nodeId;
  private final String oldName;
  private final String newName;
  private final boolean directory;

  protected UxMoveMdxFileQuery(UxQueryMeta meta, OlapRequestId requestId, String treeId, @Nullable String nodeId, String oldName, String newName, boolean directory) {
    super(meta, requestId);
    this.treeId = treeId;
    this.nodeId = nodeId;
    this.oldName = oldName;
    this.newName = newName;
    this.directory = directory;
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, MdxQueryRepository repository) {
    if ((!"ic3-mdx-queries".equals(treeId))) {
      return UxReply.actionSuccess(new UxActionPerformed(false));
    }

    // nodeId may be null and is passed to asMdxRepositoryPath as it is; both names are then joined
    // under the parent path it returns.
    String parentPath = asMdxRepositoryPath(repository, nodeId);
    if (directory) {
      String oldPath = asMdxRepositoryPath(repository, new File(parentPath, oldName).getPath());
      File oldDir = new File(repository.getRepositoryBaseDirectory(), oldPath);
      String newPath = asMdxRepositoryPath(repository, new File(parentPath, newName).getPath());
      File newDir = new File(repository.getRepositoryBaseDirectory(), newPath);

      // The move only goes ahead when the source is an existing directory and the target name is
      // free, so an existing directory is never overwritten.
      if (oldDir.exists() && oldDir.isDirectory() && (!newDir.exists())) {
        try {
          File baseDir = new File(repository.getRepositoryBaseDirectory(), ".");
          if (!isInsideDirectory(baseDir, oldDir) || !isInsideDirectory(baseDir, newDir)) {
            return UxReply.actionSuccess(new UxActionPerformed(false));
          }
          // The reply carries newPath even when renameTo returns false, so the client must read
          // the flag to know whether the move took effect.
          boolean moved = repository.renameTo(oldDir, newDir);
          return UxReply.actionSuccess(
            new UxActionPerformed(moved, newPath));
        }
        catch (IOException ex) {
          // An IOException, from making either path canonical or from the rename, is logged and
          // reported as not performed rather than as an error reply.
          OlapLoggers.UX_REQUEST.error("[UX] could not move the MDX directory "+ oldDir.getPath()+" to "+ newDir.getPath(), ex);
          return UxReply.actionSuccess(new UxActionPerformed(false));
        }
      }
    }
    return UxReply.actionSuccess(new UxActionPerformed(false));
  }

  /**
   * Canonical paths resolve ".", ".." and symbolic links before the comparison, and
   * Path.startsWith matches whole name elements. With base /repo, a target /repo/a/../../x becomes
   * /x and fails, /repo2 also fails, and /repo/x passes.
   */
  private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
    Path base = baseDir.getCanonicalFile().toPath();
    Path target = file.getCanonicalFile().toPath();
    return target.startsWith(base);
  }

}
