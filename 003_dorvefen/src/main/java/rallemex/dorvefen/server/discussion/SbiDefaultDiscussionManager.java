/*
 * Keeps discussions and their comments in a repository and mirrors their keys in an in-memory
 * index, which answers searches and change queries. Every read or write of the index happens while
 * holding one shared lock, so index operations run one at a time. Writes check permissions through
 * the context and write to the repository through a session opened for that call. Only after the
 * repository succeeds do they copy the resulting key into the index. Reads get matching keys from
 * the index and then load full discussions from the repository, while refreshCube rebuilds the
 * whole index by walking the repository.
 */
package rallemex.dorvefen.server.discussion;

import rallemex.common.utils.CdHtmlContent;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.discussion.index.SbiDiscussionIndex;
import rallemex.dorvefen.server.discussion.index.SbiDiscussionKey;
import rallemex.dorvefen.server.discussion.index.SbiFilter;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SbiDefaultDiscussionManager extends SbiDiscussionManager {  // intern index single-threaded
  //
  private final Object globalLOCK = new Object(); // single-thread synchronization

  //
  private final OlapDocsRepository docsRepository;

  // caching
  private final SbiDiscussionIndex index;

  //
  public SbiDefaultDiscussionManager(OlapDocsRepository docsRepository) {
    // The repository is used both to open a session per call and, through the context, to check
    // whether a report is visible.
    this.docsRepository = docsRepository;
    // Each manager owns its own index; refreshCube, the synchronize methods and the write methods
    // are what feed it.
    this.index = new SbiDiscussionIndex();
  }

  /*
   * Cube
   */

  @Override
  public void clearCube() {
    // single thread
    synchronized (globalLOCK) {
      // Only the index is cleared; repository contents stay as they are, so a later refreshCube
      // can rebuild from them.
      index.clear();
    }
  }

  /**
   * Requires the discussions administrator role; the assertion throws before any session is
   * opened. The whole rebuild holds the lock, so concurrent readers wait instead of seeing a
   * partly rebuilt index.
   */
  @Override
  public void refreshCube(SbiDiscussionContext context) throws OlapRoleAuthorizationException, OlapDocsErrorException {
    // single thread
    synchronized (globalLOCK) {
      // ACL
      context.assertDiscussionsAdministrator();

      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      //
      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        // populate
        OlapLoggers.DOC_REPOSITORY.warn("[docs] refreshing discussion index");
        // Keys are collected into a local list and handed to the index in a single refresh call.
        // If the repository walk throws, refresh is never reached and the previous index stays in
        // place.
        List<SbiDiscussionKey> discussions = new ArrayList<>();
        session.forEachValidDiscussion(discussionNode.getPath(), discussion -> {
          discussions.add(discussion.asDiscussionKey());
        });
        OlapLoggers.DOC_REPOSITORY.warn("[docs] refreshing discussion index completed");

        // refresh
        index.refresh(discussions);
      } catch (RepositoryException ex) {
        // Repository failures surface as OlapDocsErrorException; the finally block still logs the
        // session out.
        throw new OlapDocsErrorException(ex);
      } finally {
        session.logout();
      }
    }
  }

  /**
   * Maps report UUIDs to repository paths, lets the repository reconcile discussions from the
   * source path to the optional target path, then pushes the affected keys into the index. The
   * result is null, true or false, merged from both sides. Any RuntimeException,
   * RepositoryException or OlapDocsErrorException is logged and turned into false, so callers
   * never receive these exceptions.
   */
  @Override
  @Nullable
  public Boolean synchronizeDiscussions(SbiDiscussionContext context,
                                        String fromUuid,
                                        @Nullable String toUuid) {
    OlapLoggers.DOC_REPOSITORY.warn("[docs] synchronizing discussion started");
    try {
      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      try {
        //
        String fromPath = toReportPath(session.asNoSave(), fromUuid);
        // A null toUuid gives a null toPath. Path conversion runs before taking the lock and uses
        // the session's no-save view.
        String toPath = toUuid != null ? toReportPath(session.asNoSave(), toUuid) : toUuid;

        //
        synchronized (globalLOCK) {
          // discussions root
          Node discussionNode = session.getNodeRootReportDiscussion();

          // synchronize
          List<SbiDiscussionKey> discussions = new ArrayList<>();
          // The repository fills the list with the keys it touched and returns its own status,
          // which may be null.
          Boolean repositoryStatus = session.synchronizeDiscussions(discussions, discussionNode.getPath(), fromPath, toPath);
          OlapLoggers.DOC_REPOSITORY.warn("[docs] synchronizing discussion (repository) completed [" + discussions.size() + "] [" + repositoryStatus + "]");

          // With no touched keys the index is left alone and the repository status is returned
          // unchanged, including null.
          if (discussions.isEmpty()) {
            return repositoryStatus;
          }

          Boolean indexStatus = index.updateDiscussions(discussions);
          OlapLoggers.DOC_REPOSITORY.warn("[docs] synchronizing discussion (index) completed [" + indexStatus + "]");

          // Merge rule: a null status on one side defers to the other side, and two non-null
          // statuses are ANDed. For example, repository null and index true gives true; repository
          // true and index false gives false; both null gives null.
          if (repositoryStatus == null) {
            return indexStatus;
          }
          if (indexStatus == null) {
            return repositoryStatus;
          }

          // eventual error
          return repositoryStatus && indexStatus;
        }
      } finally {
        session.logout();
      }
    } catch (RuntimeException | RepositoryException | OlapDocsErrorException ex) {
      // Errors are logged with their stack trace; the false return is all the caller learns.
      OlapLoggers.DOC_REPOSITORY.error("[docs] synchronizing discussions error", ex);
      return false;
    }
  }

  /**
   * Same flow as the UUID variant, but the caller supplies repository paths directly. These are
   * converted with toSimplePath, and toReportPath is not used.
   */
  @Override
  @Nullable
  public Boolean synchronizeDiscussionsNG(SbiDiscussionContext context,
                                          OlapPath fromPathS,
                                          @Nullable OlapPath toPathS) {
    OlapLoggers.DOC_REPOSITORY.warn("[docs] synchronizing discussion started");
    try {
      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      try {
        //
        String fromPath = fromPathS.toSimplePath();
        // A null target path stays null, as in the UUID variant.
        String toPath = toPathS != null ? toPathS.toSimplePath() : null;

        //
        synchronized (globalLOCK) {
          // discussions root
          Node discussionNode = session.getNodeRootReportDiscussion();

          // synchronize
          List<SbiDiscussionKey> discussions = new ArrayList<>();
          Boolean repositoryStatus = session.synchronizeDiscussions(discussions, discussionNode.getPath(), fromPath, toPath);
          OlapLoggers.DOC_REPOSITORY.warn("[docs] synchronizing discussion (repository) completed [" + discussions.size() + "] [" + repositoryStatus + "]");

          // As in the UUID variant, an empty key list skips the index and returns the repository
          // status as is.
          if (discussions.isEmpty()) {
            return repositoryStatus;
          }

          Boolean indexStatus = index.updateDiscussions(discussions);
          OlapLoggers.DOC_REPOSITORY.warn("[docs] synchronizing discussion (index) completed [" + indexStatus + "]");

          // Same null-deferring merge as the UUID variant; two non-null statuses are ANDed below.
          if (repositoryStatus == null) {
            return indexStatus;
          }
          if (indexStatus == null) {
            return repositoryStatus;
          }

          // eventual error
          return repositoryStatus && indexStatus;
        }
      } finally {
        session.logout();
      }
    } catch (RuntimeException | RepositoryException | OlapDocsErrorException ex) {
      OlapLoggers.DOC_REPOSITORY.error("[docs] synchronizing discussions error", ex);
      return false;
    }
  }

  /**
   * Passes a null target, so only the source path is given to the repository.
   */
  @Override
  @Nullable
  public Boolean synchronizeDiscussions(SbiDiscussionContext context,
                                        String fromUuid) {
    return synchronizeDiscussions(context, fromUuid, null);
  }

  /**
   * Passes a null target, like the UUID overload.
   */
  @Override
  @Nullable
  public Boolean synchronizeDiscussionsNG(SbiDiscussionContext context,
                                          OlapPath fromPath) {
    return synchronizeDiscussionsNG(context, fromPath, null);
  }

  /**
   * Turns a report identifier into a path string under the report data root. It strips one
   * trailing report extension, builds a path from the UUID, and combines it with the root path
   * through relativeTo. For example, an identifier of "X" followed by the extension is first cut
   * back to "X".
   */
  private static String toReportPath(OlapDocsSessionR session, String reportUuid) throws OlapDocsErrorException {
// path calculation
    // root data
    Node root = session.getNodeRootReportData();
    OlapPath rootP = root.getPath();

    // report uuid (strip report extension)
    String ext = OlapDocsReportHelper.REPORT_EXTENSION.getName();
    // Only a single trailing copy of the extension is removed; an identifier without it passes
    // through unchanged.
    if (reportUuid.endsWith(ext)) {
      reportUuid = reportUuid.substring(0, reportUuid.length() - ext.length());
    }

    // report path
    OlapPath reportUuidP = OlapPath.createFromUUID(reportUuid);
    OlapPath reportPath = reportUuidP.relativeTo(rootP);

    // done
    return reportPath.toSimplePath();
  }

  /*
   * Discussion
   */

  @Nullable
  public SbiDiscussion getDiscussion(SbiDiscussionContext context, String id)
      throws OlapDocsErrorException {
    // internal, do not filter
    SbiDiscussions discussions = getDiscussions(
        context,
        id,
        null,
        null,
        null,
        null);

    // only one or null
    if (discussions.discussions.size() == 1) {
      // Only an exact single match counts; zero or several matches give null. The lookup goes
      // through getDiscussions, so a caller without the discussions reader role also gets null.
      return discussions.discussions.get(0);
    }

    // Write methods treat this null as a missing discussion.
    return null;
  }

  /*
   * Discussions
   */

  @Override
  public SbiDiscussions getDiscussions(
      SbiDiscussionContext context,
      @Nullable String id,
      @Nullable String name,
      @Nullable String reportPath,
      @Nullable String schemaName,
      @Nullable String[] subCube)
      throws OlapDocsErrorException {
    // ACL, filter (not fail)
    if (!context.isDiscussionsReader()) {
      // Missing read rights filter silently: an empty result is returned rather than an exception.
      return new SbiDiscussions(new ArrayList<>());
    }

    // report access check
    if (!context.isReportVisible(docsRepository, reportPath)) {
      // The report visibility check runs on the given reportPath, which may be null.
      return new SbiDiscussions(new ArrayList<>());
    }

    // schema check
    if (!context.isSchemaVisible(schemaName)) {
      // The schema check likewise runs on a possibly null schemaName.
      return new SbiDiscussions(new ArrayList<>());
    }

    // filter
    SbiFilter filter = context.resolveFilter(schemaName, subCube);
    if (filter != null && filter.isError()) {
      // A null filter means no sub-cube restriction; a filter that resolved with an error yields
      // an empty result.
      return new SbiDiscussions(new ArrayList<>());
    }

    // single thread
    synchronized (globalLOCK) {
      // discussions list
      List<SbiDiscussionKey> discussionKeys = index.getDiscussions(context, null, id, name, reportPath, schemaName, filter);

      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      //
      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        // The index decides which discussions match; the repository then loads full discussions
        // for exactly those keys.
        List<SbiDiscussion> discussions = session.getDiscussions(discussionKeys, discussionNode.getPath());

        for (SbiDiscussion discussion : discussions) {
          // Each loaded discussion is adjusted for the requesting user's context before it is
          // returned.
          discussion.setupMode(context);
        }

        // The result is stamped with now(); a client can later pass that time to
        // getDiscussionsUpdate.
        return new SbiDiscussions(now(), discussions);
      } catch (RepositoryException ex) {
        throw new OlapDocsErrorException(ex);
      } finally {
        session.logout();
      }
    }
  }

  /**
   * Applies the same permission, visibility and filter gates as getDiscussions, each returning an
   * empty update when it fails. It then answers from the index alone, with no repository session.
   */
  @Override
  public SbiDiscussionsUpdate getDiscussionsUpdate(
      SbiDiscussionContext context,
      long timestamp,
      @Nullable String id,
      @Nullable String name,
      @Nullable String reportPath,
      @Nullable String schemaName,
      @Nullable String[] subCube)
      throws OlapDocsErrorException {
    // ACL, filter (not fail)
    if (!context.isDiscussionsReader()) {
      return new SbiDiscussionsUpdate(new ArrayList<>());
    }

    // report access check
    if (!context.isReportVisible(docsRepository, reportPath)) {
      return new SbiDiscussionsUpdate(new ArrayList<>());
    }

    // schema check
    if (!context.isSchemaVisible(schemaName)) {
      return new SbiDiscussionsUpdate(new ArrayList<>());
    }

    // filter
    SbiFilter filter = context.resolveFilter(schemaName, subCube);
    if (filter != null && filter.isError()) {
      return new SbiDiscussionsUpdate(new ArrayList<>());
    }

    // single thread
    synchronized (globalLOCK) {
      // The caller's timestamp goes straight to the index, which builds the update from it.
      return index.getDiscussionsUpdate(context, timestamp, id, name, reportPath, schemaName, filter);
    }
  }

  /**
   * Writer role, report visibility and schema visibility are asserted before taking the lock, and
   * each throws on failure.
   */
  @Override
  public SbiDiscussion createDiscussion(SbiDiscussionContext context,
                                        @Nullable String name,
                                        @Nullable String reportPath,
                                        @Nullable String schemaName,
                                        @Nullable String dimensionality,
                                        @Nullable List<SbiSharing> sharings)
      throws OlapRoleAuthorizationException, OlapDocsErrorException {
    // ACL
    context.assertDiscussionsWriter();
    context.assertReportVisible(docsRepository, reportPath);
    // Schema access check
    context.assertSchemaVisible(schemaName);

    // single thread
    synchronized (globalLOCK) {
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        // The repository write comes first. If it throws, the index is never updated, so it never
        // lists a discussion that was not stored.
        SbiDiscussion discussion = session.createDiscussion(
            context.getUserName(),
            name,
            reportPath,
            schemaName,
            dimensionality,
            sharings,
            discussionNode.getPath());

        //
        index.addDiscussion(discussion.asDiscussionKey());

        // The returned discussion is the repository's result, whose key was just added to the
        // index.
        return discussion;
      } catch (RepositoryException ex) {
        throw new OlapDocsErrorException(ex);
      } finally {
        session.logout();
      }
    }
  }

  /**
   * Besides the global writer role, this requires write rights on this particular discussion and
   * visibility of the new report and schema.
   */
  @Override
  public SbiDiscussion updateDiscussion(SbiDiscussionContext context,
                                        String discussionId,
                                        @Nullable String name,
                                        @Nullable String reportPath,
                                        @Nullable String schemaName,
                                        @Nullable String dimensionality,
                                        @Nullable List<SbiSharing> sharings,
                                        @Nullable Boolean closed)
      throws OlapRoleAuthorizationException, OlapDocsErrorException {
    // ACL
    context.assertDiscussionsWriter();

    // single thread
    synchronized (globalLOCK) {
      // find discussion
      SbiDiscussion discussion = getDiscussion(context, discussionId);
      // The discussion is looked up through getDiscussions, so one the user cannot read counts as
      // missing. That call takes the same lock again, which Java monitors allow on the same
      // thread.
      if (discussion == null) {
        throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_DISCUSSION, discussionId);
      }
      // ACL
      context.assertDiscussionWriter(discussion);

      // Report access check
      context.assertReportVisible(docsRepository, reportPath);
      // Schema access check
      context.assertSchemaVisible(schemaName);

      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      //
      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        // All optional values go to the repository as given, including nulls, and the index is
        // updated from the returned discussion.
        SbiDiscussion updatedDiscussion = session.updateDiscussion(
            discussionId,
            name,
            reportPath,
            schemaName,
            dimensionality,
            sharings,
            closed,
            discussionNode.getPath());

        //
        index.updateDiscussion(updatedDiscussion.asDiscussionKey());

        return updatedDiscussion;
      } catch (RepositoryException ex) {
        // The error code carries the discussion id and the repository message.
        throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DISCUSSION_ERROR, discussionId, ex.getMessage());
      } finally {
        session.logout();
      }
    }
  }

  @Override
  public boolean deleteDiscussion(SbiDiscussionContext context,
                                  String discussionId)
      throws OlapRoleAuthorizationException, OlapDocsErrorException {
    // ACL
    context.assertDiscussionsWriter();

    // single thread
    synchronized (globalLOCK) {
      // find discussion
      SbiDiscussion discussion = getDiscussion(context, discussionId);
      // A discussion that cannot be found, including one hidden from this user, counts as already
      // deleted.
      if (discussion == null) {
        // idempotent
        return true;
      }
      // ACL
      context.assertDiscussionWriter(discussion);

      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      //
      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        boolean deleted = session.deleteDiscussion(discussionId, discussionNode.getPath());
        // The index entry is dropped only when the repository reports a deletion, so a false
        // result leaves both sides unchanged.
        if (deleted) {
          //
          index.deleteDiscussion(discussionId);
        }

        return deleted;
      } catch (RepositoryException ex) {
        throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DISCUSSION_ERROR, discussionId, ex.getMessage());
      } finally {
        session.logout();
      }
    }
  }

  /*
   * Comment
   */

  @Override
  public SbiComment createComment(SbiDiscussionContext context,
                                  String discussionId,
                                  @Nullable String replyTo,
                                  @Nullable String title,
                                  CdHtmlContent content,
                                  @Nullable String[] dimensionality,
                                  @Nullable String extra)
      throws OlapRoleAuthorizationException, OlapDocsErrorException {
    // ACL
    context.assertDiscussionsWriter();

    // single thread
    synchronized (globalLOCK) {
      // find discussion
      SbiDiscussion discussion = getDiscussion(context, discussionId);
      // The discussion must both be readable through getDiscussions and be present in the index.
      // The index key supplies the schema name for the sub-cube check and is needed by addComment.
      if (discussion == null) {
        throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_DISCUSSION, discussionId);
      }
      // ACL
      context.assertDiscussionWriter(discussion);

      // index
      SbiDiscussionKey discussionK = index.getDiscussion(discussionId);
      // A discussion found in the repository but absent from the index is also reported as
      // missing.
      if (discussionK == null) {
        throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_DISCUSSION, discussionId);
      }
      //
      context.assertSubCubeVisible(discussionK.getSchemaName(), dimensionality);

      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      //
      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        // The comment is stored under the current user's name, and its key is added to the index
        // under the discussion key.
        SbiComment comment = session.createComment(
            context.getUserName(),
            discussionId,
            replyTo,
            title,
            content,
            dimensionality,
            extra,
            discussionNode.getPath());

        //
        index.addComment(discussionK, comment.asCommentKey());

        return comment;
      } catch (RepositoryException ex) {
        throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DISCUSSION_ERROR, discussionId, ex.getMessage());
      } finally {
        session.logout();
      }
    }
  }

  @Override
  public SbiComment updateComment(SbiDiscussionContext context,
                                  String discussionId,
                                  String commentId,
                                  @Nullable String title,
                                  @Nullable CdHtmlContent content,
                                  @Nullable String[] dimensionality,
                                  @Nullable String extra)
      throws OlapRoleAuthorizationException, OlapDocsErrorException {
    // ACL
    context.assertDiscussionsWriter();

    // single thread
    synchronized (globalLOCK) {
      // find discussion
      SbiDiscussion discussion = getDiscussion(context, discussionId);
      if (discussion == null) {
        throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_DISCUSSION, discussionId);
      }
      // ACL
      context.assertCommentWriter(discussion, commentId);

      // index
      SbiDiscussionKey discussionK = index.getDiscussion(discussionId);
      // The index key is needed both for its schema name and for updating the comment in the
      // index.
      if (discussionK == null) {
        throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_DISCUSSION, discussionId);
      }
      //
      context.assertSubCubeVisible(discussionK.getSchemaName(), dimensionality);

      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      //
      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        // The index entry is refreshed from the comment the repository returns, not from the
        // request values.
        SbiComment comment = session.updateComment(
            discussionId,
            commentId,
            title,
            content,
            dimensionality,
            extra,
            discussionNode.getPath());

        //
        index.updateComment(discussionK, comment.asCommentKey());

        return comment;
      } catch (RepositoryException ex) {
        throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DISCUSSION_ERROR, discussionId, ex.getMessage());
      } finally {
        session.logout();
      }
    }
  }

  @Override
  public boolean deleteComment(SbiDiscussionContext context,
                               String discussionId,
                               String commentId)
      throws OlapRoleAuthorizationException, OlapDocsErrorException {
    // ACL
    context.assertDiscussionsWriter();

    // single thread
    synchronized (globalLOCK) {
      // find discussion
      SbiDiscussion discussion = getDiscussion(context, discussionId);
      // Unlike deleteDiscussion, a missing discussion is an error here, not an idempotent success.
      if (discussion == null) {
        throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_DISCUSSION, discussionId);
      }
      // ACL
      context.assertCommentWriter(discussion, commentId);

      //
      IOlapDocsRequestContext docsContext = context.getDocsContext();
      OlapDocsSession session = docsRepository.createSession(docsContext, false);

      //
      try {
        // discussions root
        Node discussionNode = session.getNodeRootReportDiscussion();

        // Unlike create and update, no index key lookup or sub-cube check is made. The index is
        // addressed by the discussion and comment ids.
        boolean deleted = session.deleteComment(discussionId, commentId, discussionNode.getPath());
        // As with discussions, the index changes only after the repository confirms the deletion.
        if (deleted) {
          //
          index.deleteComment(discussionId, commentId);
        }

        return deleted;
      } catch (RepositoryException ex) {
        throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DISCUSSION_ERROR, discussionId, ex.getMessage());
      } finally {
        session.logout();
      }
    }
  }
}
