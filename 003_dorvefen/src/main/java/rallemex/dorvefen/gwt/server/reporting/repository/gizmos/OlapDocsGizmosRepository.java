/*
 * Front for one gizmo kind: each call opens a repository session, hands the work to
 * OlapDocsGizmosRepositoryHelper and logs the session out in a finally block, so no session
 * outlives its call. Read calls open the session with true and pass the helper its no-save view.
 * Calls that create, rename, move, save or delete open it with false and pass the session itself.
 * The entity type given to the constructor fixes which gizmos the helper works on.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.server.repository.Node;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDocsGizmosRepository
{

  /**
   * Source of sessions for every call; the helper is built over this same repository and type.
   */
  private final OlapDocsRepository underlying;
  private final OlapDocsGizmosRepositoryHelper helper;
  private final OlapDocsGizmoEntityType type;

  public OlapDocsGizmosRepository( OlapDocsRepository underlying, OlapDocsGizmoEntityType type ) {
    this.underlying = underlying;
    this.helper = new OlapDocsGizmosRepositoryHelper( type, underlying );
    this.type = type;
  }

  /**
   * Returns the root node of this gizmo kind as read through a short-lived session; the shared and
   * users variants below follow the same pattern.
   */
  public Node gizmosRoot( IOlapDocsRequestContext requestContext )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, true );
    try {
      return helper.gizmosRoot( session.asNoSave() );
    }
    finally {
      session.logout();
    }
  }

  public Node gizmosRootShared( IOlapDocsRequestContext requestContext )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, true );
    try {
      return helper.gizmosRootShared( session.asNoSave() );
    }
    finally {
      session.logout();
    }
  }

  public Node gizmosRootUsers( IOlapDocsRequestContext requestContext )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, true );
    try {
      return helper.gizmosRootUsers( session.asNoSave() );
    }
    finally {
      session.logout();
    }
  }

  /**
   * Pattern, folderOnly, max and withImage go to the helper unchanged, and path may be null.
   */
  public List<OlapDocsGizmoName> searchGizmoNames(
    IOlapDocsRequestContext requestContext,
    @Nullable
    OlapPath path,
    String pattern,
    boolean folderOnly,
    int max,
    boolean withImage )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, true );
    try {
      return helper.searchGizmoNames(
        session.asNoSave(),
        path,
        pattern,
        folderOnly,
        max,
        withImage );
    }
    finally {
      session.logout();
    }
  }

  /**
   * Returns a single OlapDocsGizmoName, the root of a tree whose children the helper fills in; all
   * and withImage pass through.
   */
  public OlapDocsGizmoName listGizmoNames(
    IOlapDocsRequestContext requestContext,
    boolean all,
    @Nullable
    OlapPath path,
    boolean withImage )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, true );
    try {
      return helper.listGizmoNames( session.asNoSave(), all, path, withImage );
    }
    finally {
      session.logout();
    }
  }

  /**
   * The caller supplies toNameError here, while rename and move derive their error paths from the
   * OlapPath arguments with toErrorPath.
   */
  public OlapDocsGizmoNode createGizmoFolder(
    IOlapDocsRequestContext requestContext,
    OlapPath toPath,
    String toNameError,
    OlapPath name )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      return helper.createGizmoFolder( session, toPath, toNameError, name );
    }
    finally {
      session.logout();
    }
  }

  /**
   * The folder's own path gives both the source and, through toErrorPath, the path used in error
   * messages.
   */
  public OlapDocsGizmoNode renameGizmoFolder(
    IOlapDocsRequestContext requestContext,
    OlapPath fromPath,
    OlapPath name )
    throws OlapDocsErrorException
  {

    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      return helper.renameGizmoFolder( session, fromPath, fromPath.toErrorPath(), name );
    }
    finally {
      session.logout();
    }
  }

  /**
   * Both paths go to the helper together with their error forms: toPath is the destination and
   * fromPath the folder being moved.
   */
  public OlapDocsGizmoNode moveGizmoFolder(
    IOlapDocsRequestContext requestContext,
    OlapPath toPath,
    OlapPath fromPath )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      return helper.moveGizmoFolder( session, toPath, toPath.toErrorPath(), fromPath,
        fromPath.toErrorPath() );
    }
    finally {
      session.logout();
    }
  }

  /**
   * Runs under a writable session and returns nothing, so failures surface only as
   * OlapDocsErrorException.
   */
  public void deleteGizmoFolder( IOlapDocsRequestContext requestContext, OlapPath path )
    throws OlapDocsErrorException
  {

    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      helper.deleteGizmoFolder( session, path );
    }
    finally {
      session.logout();
    }

  }

  /**
   * Reads one gizmo definition through the no-save view.
   */
  public OlapDocsGizmoDefinition getGizmo(
    IOlapDocsRequestContext requestContext,
    OlapPath path )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, true );
    try {
      return helper.getGizmo( session.asNoSave(), path );
    }
    finally {
      session.logout();
    }
  }

  /**
   * Mode, overwrite, the nullable name and content go to the helper with the full session, as for
   * every write here.
   */
  public OlapDocsGizmoNode saveGizmo(
    IOlapDocsRequestContext requestContext,
    OlapDocsGizmoSaveMode mode,
    boolean overwrite,
    OlapPath path,
    @Nullable
    String name,
    String content )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      return helper.saveGizmo( session, mode, overwrite, path, name, content );
    }
    finally {
      session.logout();
    }
  }

  /**
   * Overwrite goes to the helper together with the source and target paths.
   */
  public OlapDocsGizmoNode moveGizmo(
    IOlapDocsRequestContext requestContext,
    boolean overwrite,
    OlapPath path,
    OlapPath pathTo )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      return helper.moveGizmo( session, overwrite, path, pathTo );
    }
    finally {
      session.logout();
    }
  }

  /**
   * Renames in place under a writable session; overwrite and the new name pass through unchanged.
   */
  public OlapDocsGizmoNode renameGizmo(
    IOlapDocsRequestContext requestContext,
    boolean overwrite,
    OlapPath path,
    String name )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      return helper.renameGizmo( session, overwrite, path, name );
    }
    finally {
      session.logout();
    }
  }

  public void deleteGizmo( IOlapDocsRequestContext requestContext, OlapPath path )
    throws OlapDocsErrorException
  {
    OlapDocsSession session = underlying.createSession( requestContext, false );
    try {
      helper.deleteGizmo( session, path );
    }
    finally {
      session.logout();
    }
  }

}
