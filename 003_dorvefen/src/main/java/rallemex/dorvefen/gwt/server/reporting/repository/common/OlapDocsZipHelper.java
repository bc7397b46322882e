/*
 * Imports the files of a zip archive into the document repository, one document per non-directory
 * entry, and turns each entry's folder path into a label under a destination label. One import
 * copies the upload to a temporary file first. When the destination lies under the dashboards
 * entity path, it also renames or drops entries through migrateDashboards. The other import reads
 * a zip file already on disk, can keep only entries under a name prefix, and can rewrite entries
 * per tenant before importing them. Both open the archive with SafeZipInputStream, import each
 * entry from the stream positioned on it, and commit the session once after the last entry.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.common;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.fs.SafeZipEntry;
import rallemex.common.fs.SafeZipInputStream;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.PathHelper;
import rallemex.dorvefen.server.repository.RepositoryException;
import rallemex.dorvefen.tenants.OlapTenantUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.eclipse.jetty.util.IO;
import org.jetbrains.annotations.Nullable;

public abstract class OlapDocsZipHelper {

  /**
   * Sentinel that migrateDashboards returns for entries to skip; the caller compares by identity,
   * so it must be this same instance and never a newly built equal path.
   */
  private static OlapPath MIGRATE_DASHBOARD_IGNORE = OlapPath.create(OlapPathEntry.create("$ignore$"));

  private OlapDocsZipHelper() {
  }

  public static void importZipFile(
    OlapDocsRepository repository,
    OlapDocsSession session,
    File tmpDirectory,
    boolean overwrite,
    OlapPath dest,
    String docName,
    InputStream uploadedZipFile)
    throws OlapDocsErrorException, IOException, RepositoryException
  {
    // Resolves the destination label by its UUID path and checks that it is writable before
    // anything is uploaded, so a bad destination fails without creating a temporary file.
    Node<?> destNode = OlapDocsLabelHelper.getExistingLabelNodeByUuid( session.asNoSave(), dest );

    OlapDocsLabelHelper.assertLabelNodeWritable( session.asNoSave(), destNode );

    PathHelper pathHelper = new PathHelper( OlapPath.ROOT, true );

    OlapPath dashboards =
      pathHelper.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH( false, OlapDocsGizmoEntityType.DASHBOARD );

    // Dashboard migration applies only when the destination lies under the root dashboards gizmo
    // path built from OlapDocsGizmoEntityType.DASHBOARD.
    boolean migrateDashboards = dest.startsWith( dashboards );
    if ( migrateDashboards && OlapLoggers.DOC_REPOSITORY.isWarnEnabled() ) {
      OlapLoggers.DOC_REPOSITORY.warn( "[docs] migrate DASHBOARDS" );
    }

    // The upload is copied to a file in tmpDirectory and the archive is read from that copy; the
    // finally block deletes the copy whether or not the import succeeds.
    File backup = uploadZipToTmp( session, tmpDirectory, uploadedZipFile );
    try ( SafeZipInputStream in = new SafeZipInputStream(
      Files.newInputStream( backup.toPath() ),
      tmpDirectory.toPath() ) )
    {
      SafeZipEntry zipEntry;
      // Directory entries are skipped, because their folders are recreated as labels from the
      // paths of the files inside them.
      while ( (zipEntry = in.getNextEntry()) != null ) {
        if ( !zipEntry.isDirectory() ) {
          if ( OlapLoggers.DOC_REPOSITORY.isDebugEnabled() ) {
            OlapLoggers.DOC_REPOSITORY.debug( "[docs] << " + zipEntry.getName() );
          }

          // For an entry such as A/B/doc the label path is A/B and the document is named doc; a
          // null label path means the document goes straight into dest.
          OlapPath docLabelName = getDocLabelName( zipEntry );
          OlapDocsDoc docDocName = createDoc( repository, zipEntry );

          // Migration runs only on entries inside a folder and is given the label path plus the
          // doc caption; a non-null result replaces both, with its parent as the label path and
          // its last name as the new document.
          if ( migrateDashboards && docLabelName != null ) {
            OlapPath path = migrateDashboards( docLabelName.append( OlapPathEntry.create( docDocName.getDocCaption() ) ) );
            if ( path == MIGRATE_DASHBOARD_IGNORE ) {
              continue;
            }
            if ( path != null ) {
              docLabelName = path.getParent();
              docDocName = OlapDocsDocHelper.createDoc( repository, path.getName() );
            }
          }

          OlapPath docLabelUuid;
          if ( docLabelName == null ) {
            docLabelUuid = dest;
          }
          else {
            // Labels are found or created relative to dest, and the document is then addressed by
            // the UUID of that label.
            OlapDocsLabel label =
              repository.getOrCreateLabel( session.asNoSave(), dest, docLabelName );
            docLabelUuid = OlapPath.createFromUUID( label.getLabelUuid() );
          }

          // The document content is read directly from the zip stream, which is positioned at the
          // current entry.
          repository.importDoc(
            session.asNoSave(),
            overwrite,
            docLabelUuid,
            docDocName,
            in );
        }
      }

      // Every write above uses the no-save view, so nothing is committed unless all entries import
      // without an exception.
      session.commit();
    }
    finally {
      backup.delete();
    }
  }

  /**
   * Maps a dashboard entry path to its new place: null keeps the entry as it is,
   * MIGRATE_DASHBOARD_IGNORE drops it, and any other path replaces it.
   */
  private static OlapPath migrateDashboards( OlapPath from ) {
    String name;
    OlapPath fromPath = from;
    OlapPath toPath;

    name = fromPath.getName().getName();
    // A name that ends in .icc-meta without being exactly .icc-meta, such as x.icc-meta, is
    // dropped; only the exact name is kept or moved.
    if ( name.endsWith( ".icc-meta" ) ) {
      OlapLoggers.DOC_REPOSITORY.info( "[docs] -- [X] " + fromPath.toSimplePath() );
      if ( name.equals( ".icc-meta" ) ) {
        String fromPathS = fromPath.toSimplePath();
        // A .icc-meta file whose path contains no report extension stays where it is, which is why
        // both log lines show the same path.
        if ( !fromPathS.contains( OlapDocsReportHelper.REPORT_EXTENSION.getName() ) ) {
          OlapLoggers.DOC_REPOSITORY.info( "[docs] << [X] " + fromPath.toSimplePath() );
          OlapLoggers.DOC_REPOSITORY.info( "[docs] >> [X] " + fromPath.toSimplePath() );
          return null;
        }

        // Otherwise the meta file's new path is built from its parent by addToLast with .icc-meta.
        toPath = fromPath.getParent().addToLast( ".icc-meta" );

        OlapLoggers.DOC_REPOSITORY.info( "[docs] << [X] " + fromPath.toSimplePath() );
        OlapLoggers.DOC_REPOSITORY.info( "[docs] >> [X] " + toPath.toSimplePath() );

        return toPath;
      }

      OlapLoggers.DOC_REPOSITORY.info( "[docs] << [X] *** ignored ***" );
      return MIGRATE_DASHBOARD_IGNORE;
    }
    // A report definition file is replaced by its parent path, so for label/r/def carrying the
    // definition extension the caller imports a document named r into label.
    if ( name.endsWith( OlapDocsReportHelper.REPORT_DEFINITION_EXTENSION.getName() ) ) {
      toPath = fromPath.getParent();

      OlapLoggers.DOC_REPOSITORY.info( "[docs] << [D] " + fromPath.toSimplePath() );
      OlapLoggers.DOC_REPOSITORY.info( "[docs] >> [D] " + toPath.toSimplePath() );

      return toPath;
    }

    return null;
  }

  /**
   * Copies the stream into a new temporary zip file in tmpDirectory and returns it; the caller
   * owns the file and deletes it.
   */
  public static File uploadZipToTmp( OlapDocsSession session, File tmpDirectory, InputStream in )
    throws IOException
  {
    File backup = session.createTmpFileForUpload( tmpDirectory, "zip" );
    try {
      try (OutputStream out = new BufferedOutputStream( new FileOutputStream( backup ) )) {
        IO.copy( in, out );
        return backup;
      }
    }
    catch ( IOException ex ) {
      // If the copy fails, including a failed close, the partial file is removed before the
      // exception is rethrown.
      CdVFileSystemUtils.deleteQuietly( backup );
      throw ex;
    }
  }

  /**
   * Imports a zip file already on disk; a non-null filter keeps only entry names starting with it,
   * and with forReportingInstall and a user tenant each entry may first be rewritten to a
   * tenant-specific file.
   */
  public static void importZipFile(
    OlapDocsRepository repository,
    OlapDocsSession session,
    boolean overwrite,
    OlapPath labelUuid,
    String docName,
    File uploadedZipFile,
    @Nullable String filter,
    boolean forReportingInstall )
    throws OlapDocsErrorException, IOException, RepositoryException
  {
    // The session's temporary directory is used both as the SafeZipInputStream base and as the
    // place for rewritten tenant files.
    File tmpDirectory = session.getTmpDirectory();

    try (SafeZipInputStream zipInputStream = new SafeZipInputStream(
      Files.newInputStream( uploadedZipFile.toPath() ),
      tmpDirectory.toPath() ) )
    {
      SafeZipEntry zipEntry;
      while ( (zipEntry = zipInputStream.getNextEntry()) != null ) {
        if ( (filter == null || zipEntry.getName().startsWith( filter )) && !zipEntry.isDirectory() ) {
          if ( OlapLoggers.DOC_REPOSITORY.isDebugEnabled() ) {
            OlapLoggers.DOC_REPOSITORY.debug( "[docs] << " + zipEntry.getName() );
          }

          OlapPath docLabelName = getDocLabelName( zipEntry );
          OlapPath docLabelUuid;
          if ( docLabelName == null ) {
            docLabelUuid = labelUuid;
          }
          else {
            OlapDocsLabel label =
              repository.getOrCreateLabel( session.asNoSave(), labelUuid, docLabelName );
            docLabelUuid = OlapPath.createFromUUID( label.getLabelUuid() );
          }

          File fixedFile;
          String userTenantName = session.getUserTenantName();
          if ( forReportingInstall && userTenantName != null ) {
            // For a reporting MF session this path stops the whole import with an unchecked
            // exception.
            if ( session.isReportingMF() ) {
              throw new RuntimeException( "internal error: cannot unzip the Dashboards app." );
            }

            fixedFile = OlapTenantUtils.fixReportingFile(
              tmpDirectory,
              userTenantName,
              zipEntry.getName(),
              zipInputStream );
          }
          else {
            fixedFile = null;
          }

          // A rewritten file, when there is one, is imported in place of the zip entry and deleted
          // afterwards; a null result imports the entry unchanged from the zip stream.
          if ( fixedFile != null ) {
            try ( InputStream inputStream = new BufferedInputStream( new FileInputStream( fixedFile ) ) ) {
              repository.importDoc(
                session.asNoSave(),
                overwrite,
                docLabelUuid,
                createDoc( repository, zipEntry ),
                inputStream );
            }
            CdVFileSystemUtils.deleteQuietly( fixedFile );
          }
          else {
            repository.importDoc(
              session.asNoSave(),
              overwrite,
              docLabelUuid,
              createDoc( repository, zipEntry ),
              zipInputStream );
          }
        }
      }

      session.commit();
    }
  }

  /**
   * Returns the parent of the entry's zip path, which may be null; callers then use the
   * destination label itself.
   */
  @Nullable
  private static OlapPath getDocLabelName( SafeZipEntry zipEntry ) {
    OlapPath path = OlapPath.createFromZipPath( zipEntry.getName() );

    OlapPath parentPath = path.getParent();

    return parentPath;
  }

  /**
   * Names the document after the last element of the entry's zip path; getDocLabelName handles the
   * folders.
   */
  private static OlapDocsDoc createDoc( OlapDocsRepository repository, SafeZipEntry zipEntry ) {
    OlapPath path = OlapPath.createFromZipPath( zipEntry.getName() );
    return OlapDocsDocHelper.createDoc( repository, path.getName() );
  }

}
