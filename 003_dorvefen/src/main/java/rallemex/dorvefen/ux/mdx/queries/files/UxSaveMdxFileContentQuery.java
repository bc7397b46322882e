/*
 * Saves MDX query text to the repository, either overwriting an existing query file or creating a
 * new one inside a folder, and reports the result to the UX client. The request path is first
 * turned into a repository path. A path ending in icc-mdx selects the overwrite branch; any other
 * path is taken as the target folder. In both branches the target must stay under the repository
 * base directory. saveEntryForUX then saves and calls back into saveOrUpdate, which writes the
 * bytes through the virtual file system with a revision for the requesting user.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.common.exception.CdError;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.revision.CdVFileRevAction;
import rallemex.common.fs.revision.CdVFileRevActionOperation;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.fs.revision.CdVFileRevManagerKind;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.gwt.server.repository.MdxQueryRepository;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.MdxQuery;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public class UxSaveMdxFileContentQuery extends UxAbstractMdxFilesQuery {
  @Nullable private final String path;
  private final String name;
  private final String schema;
  private final String mdx;

  protected UxSaveMdxFileContentQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String path, String name, String schema, String mdx) {
    super(meta, requestId);
    this.path = path;
    this.name = name;
    this.schema = schema;
    this.mdx = mdx;
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, MdxQueryRepository repository) {
    // An empty name stops here with a not-performed reply that carries the reason, before any path
    // is resolved.
    if (CdStringUtils.isEmpty(name)) {
      return UxReply.actionSuccess(new UxActionPerformed(false, "empty name"));
    }
    // path may be null; it is passed to asMdxRepositoryPath as it is.
    String rPath = asMdxRepositoryPath(repository, path);

    // an existing query file: overwrite it in place
    if (rPath.endsWith("icc-mdx")) {
      // Only the suffix is tested, with no dot required; for example "sales/q1.icc-mdx" takes this
      // branch and is written over in place.
      File xmlFile = new File(repository.getRepositoryBaseDirectory(), rPath);
      // The entity carries its target file, so saveEntryForUX is given an empty folder path here.
      MdxQueryRepository.Query entity = new MdxQueryRepository.Query(xmlFile, new MdxQuery(null, name, mdx, schema, false));
      try {
        if (!isInsideDirectory(new File(repository.getRepositoryBaseDirectory(), "."), xmlFile)) {
          return UxReply.actionSuccess(new UxActionPerformed(false, "invalid path"));
        }
        repository.saveEntryForUX(
          "",
          entity,
          (toFile, fromFile) -> saveOrUpdate(queryContext.asRuntimeContext(), queryContext.getUserName(), toFile, fromFile)
        );
        return UxReply.actionSuccess(new UxActionPerformed(true));
      }
      catch (IOException ex) {
        OlapLoggers.UX_REQUEST.error("could not save the MDX query ["+ name +"]", ex);
        // An I/O failure comes back as an error reply with the exception message, whereas a failed
        // containment check gives only a not-performed action.
        return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, new Serializable[]{ex.getMessage()}));
      }
    }

    // A new entry starts with no file; the folder passed to saveEntryForUX decides where it goes.
    MdxQueryRepository.Query entity = new MdxQueryRepository.Query(null, new MdxQuery(null, name, mdx, schema, false));
    try {
      // In this branch the target folder, not a file, is checked against the base directory.
      if (!isInsideDirectory(new File(repository.getRepositoryBaseDirectory(), "."), new File(repository.getRepositoryBaseDirectory(), rPath))) {
        return UxReply.actionSuccess(new UxActionPerformed(false, "invalid path"));
      }
      repository.saveEntryForUX(
        rPath,
        entity,
        (toFile, fromFile) -> saveOrUpdate(queryContext.asRuntimeContext(), queryContext.getUserName(), toFile, fromFile)
      );
      // The file is read from the entity only after saveEntryForUX returns, because the entity was
      // built without one. Its repository path goes back so the client can open the new query.
      File xmlFile = entity.getXmlFile();
      String rXmlFile = asMdxRepositoryPath(repository, xmlFile);
      return UxReply.actionSuccess(
        new UxActionPerformed(true, rXmlFile));
    }
    catch (IOException ex) {
      OlapLoggers.UX_REQUEST.error("could not save the MDX query ["+ name +"]", ex);
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, new Serializable[]{ex.getMessage()}));
    }
  }

  /**
   * Makes both paths canonical and compares whole path elements, so a sibling such as /repo-old is
   * not inside /repo, while /repo/a/q.icc-mdx is.
   */
  private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
    Path base = baseDir.getCanonicalFile().toPath();
    Path target = file.getCanonicalFile().toPath();
    return target.startsWith(base);
  }

  /**
   * The callback given to saveEntryForUX: toFile is the destination and fromFile the bytes to
   * write. The write is recorded as an "edited" revision by savedBy, using the MDX revision
   * manager and the temporary and MDX repository directories from the runtime context.
   */
  private static void saveOrUpdate(OlapRuntimeContext asRuntimeContext, String savedBy, File toFile, byte[] fromFile) throws IOException {
    OlapDirectoriesResolved directories = asRuntimeContext.getDirectoriesResolved();
    CdVFileRevAction action = new CdVFileRevActionOperation(savedBy, "edited");
    ByteArrayInputStream in = new ByteArrayInputStream(fromFile);
    CdVFileSystem vfs = directories.getVfs();

    CdVFileRevHelperConf configuration = new CdVFileRevHelperConf(CdVFileRevManagerKind.MDX, directories.getTmpDirectory(), directories.getMdxRepositoryDirectory());
    vfs.saveOrUpdateWithRevision(configuration, toFile, in, action);
  }
}
