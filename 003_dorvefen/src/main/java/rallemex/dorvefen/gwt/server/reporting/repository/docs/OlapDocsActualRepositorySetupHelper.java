/*
 * Creates, upgrades and installs the repository folders used by the Web Reporting (VIZ) and Web
 * Dashboards (MF) applications under the report root node. The setup methods check whether each
 * required folder exists and create only the missing ones, parent before child. Most creations are
 * committed one at a time, so a later step can fetch its parent through the session getters. The
 * migration methods move older layouts into the current one, both in the repository and in each
 * tenant's home directory on disk: app, plugins, help and doc go into a nested app folder, and old
 * dashboard and application nodes are copied into the gizmo folders before the originals are
 * renamed with ".deprecated". Every install entry point takes one shared lock and then hands off
 * to a private method that wraps repository or I/O failures in OlapDocsErrorException with an
 * install error code. Default app-local files are written only when absent, so files a user has
 * edited are never overwritten.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.docs;

import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.exception.OlapTunneledExceptionR;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsZipHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.NodeIterator;
import rallemex.dorvefen.server.repository.NodeMeta;
import rallemex.dorvefen.server.repository.RepositoryException;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.tenants.OlapTenantUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Its only mutable state is the repository reference and two lock objects; each call receives the
 * session it works on.
 */
public class OlapDocsActualRepositorySetupHelper
{
    /**
     * Used by setupUserHomeFolder to open a writable startup session when the caller's session is
     * read-only.
     */
    private final OlapDocsActualRepository repository;
    private final Object   createUserLOCK = new Object();
    /**
     * Every install path (auto-install, upload, kit and backup restore, for both Reporting and
     * Dashboards) synchronizes on this one monitor, so on one helper instance no two installs
     * replace or fill the app node at the same time.
     */
    private final Object   installWebReportingLOCK = new Object();
    /**
     * Docs Repository setup helper
     */
    public OlapDocsActualRepositorySetupHelper(final OlapDocsActualRepository repository)
    {
        this.repository = repository;
    }

    /**
     * Runs the layout migration only when all three checks pass: the report root exists, it has an
     * "app" child, and that child has no "app" child of its own. The third check makes the method
     * repeatable, because a finished migration always leaves app/app behind. A null tenant manager
     * skips the per-tenant disk migration. Every failure, checked or unchecked, is caught and
     * logged at info level, so the caller's setup continues.
     */
    public void migrate840(@Nullable final OlapTenantManager tenants,
                           final OlapDirectoriesResolved directories,
                           final OlapDocsSession session)
    {
        OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migration");

        try
        {
            final OlapPath root = session.NODE_ROOT_IC3_REPORT_PATH(false);
            if (!session.nodeExists(root)) // no Web Reporting
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migration completed (not required: missing /ic3-reporting).");
                return;
            }

            final Node<?> reporting = session.getNode(root);
            if (!reporting.hasNode(OlapPathEntry.create("app")))
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migration completed (not required: missing /ic3-reporting/app).");
                return;
            }

            final Node<?> app = reporting.getNode(OlapPathEntry.create("app"));
            // An existing app/app is the marker of an already migrated repository.
            if (app.hasNode(OlapPathEntry.create("app")))
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migration completed (not required: existing /ic3-reporting/app/app).");
                return;
            }

            OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migration startup");

            // The report root is migrated first, then every child of the backups node, so backup
            // copies end up with the same nested layout as the live app.
            doMigrate831(session, reporting);

            final Node<?> backups = session.getNodeRootReportAppBackups(false);
            // The iterator is closed by try-with-resources even when a move inside the loop
            // throws.
            try (final NodeIterator<?> children = backups.getNodes())
            {
                while (children.hasNext())
                {
                    final Node<?> child = children.nextNode();
                    doMigrate831(session, child);
                }
            }

            if (tenants != null)
            {
                for (final OlapTenantDefinition tenant : tenants.getTenantDefinitions())
                {
                    // Each tenant has its own home directory, and the disk layout under
                    // docsRepository/ic3-reporting in that home mirrors the repository layout; it
                    // gets the same move.
                    final File home = OlapTenantUtils.getHomeDirectory(directories, tenant);
                    doMigrate831tenant(home);
                }
            }

            OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migration completed");
        }
        catch(final Exception ex)
        {
            // migration errors are logged only; setup goes on
            OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migration error", ex);
        }
    }

    /**
     * Collects the app, plugins, help and doc children of root into a temporary "app-c" folder and
     * then renames "app-c" to "app". Example: root/app and root/plugins become root/app/app and
     * root/app/plugins. Children that do not exist are skipped. The order matters: the old "app"
     * must leave root before "app-c" can take its name.
     */
    private void doMigrate831(final OlapDocsSession session, final Node<?> root)
        throws RepositoryException
    {
         OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migrating " + root.getPath().toSimplePath());

         final Node<?> appC = root.addDirectory(OlapPath.create(OlapPathEntry.create("app-c")));

         if (root.hasNode(OlapPathEntry.create("app"))) {
             session.move(root.getPath().append(OlapPathEntry.create("app")),
                          appC.getPath().append(OlapPathEntry.create("app")));
         }

         if (root.hasNode(OlapPathEntry.create("plugins"))) {
             session.move(root.getPath().append(OlapPathEntry.create("plugins")),
                          appC.getPath().append(OlapPathEntry.create("plugins")));
         }

         if (root.hasNode(OlapPathEntry.create("help"))) {
             session.move(root.getPath().append(OlapPathEntry.create("help")),
                          appC.getPath().append(OlapPathEntry.create("help")));
         }

         if (root.hasNode(OlapPathEntry.create("doc"))) {
             session.move(root.getPath().append(OlapPathEntry.create("doc")),
                          appC.getPath().append(OlapPathEntry.create("doc")));
         }

         // This rename runs even when none of the four children existed, in which case root ends
         // up with an empty "app" folder.
         session.move(appC.getPath(), root.getPath().append(OlapPathEntry.create("app")));

        OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migrating " + root.getPath().toSimplePath() + " completed");
    }

    /**
     * Applies the disk-based migration to the tenant's main ic3-reporting folder and then to each
     * entry of its app-backups folder.
     */
    private void doMigrate831tenant(final File root)
        throws IOException
    {
         OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migrating " + root.getPath());

        doMigrate831tenant(root, new File(root, "docsRepository/ic3-reporting"));

        // File.listFiles returns null when the folder is missing or is not a directory, so a
        // tenant without backups skips the loop.
        final File childs[] = new File(root, "docsRepository/ic3-reporting/app-backups").listFiles();
        if (childs != null)
        {
            for (final File child : childs)
            {
                doMigrate831tenant(root, child);
            }
        }

        OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup: v8.4.0 migrating " + root.getPath() + " completed");
    }

    /**
     * Disk version of doMigrate831 for one container folder. It does nothing when
     * container/app/app already exists, which makes repeated runs harmless. Any failed Files.move
     * throws an IOException up to migrate840, where it is logged.
     */
    private void doMigrate831tenant(final File root,
                                    final File container)
            throws IOException
    {
        if ((new File(container, "app/app")).exists())
            return;

        final File appC = new File(container, "app-c");
        // mkdir returns false when "app-c" already exists or when container is not an existing
        // directory (for example a plain file listed among the backups); in either case nothing is
        // moved.
        if (appC.mkdir())
        {
            // Files.move without options fails when the target already exists, and the staging
            // folder is always new here, so each child keeps its name inside it.
            if ((new File(container, "app")).exists())
                Files.move((new File(container, "app")).toPath(),
                           (new File(appC, "app")).toPath());

            if ((new File(container, "plugins")).exists())
                Files.move((new File(container, "plugins")).toPath(),
                           (new File(appC, "plugins")).toPath());

            if ((new File(container, "help")).exists())
                Files.move((new File(container, "help")).toPath(),
                           (new File(appC, "help")).toPath());

            if ((new File(container, "doc")).exists())
                Files.move((new File(container, "doc")).toPath(),
                           (new File(appC, "doc")).toPath());

            // Gives the staging folder the name "app"; the old "app" was moved into it just
            // before, so the name is free again.
            Files.move((new File(container, "app-c")).toPath(),
                       (new File(container, "app")).toPath());
        }
    }

    /**
     * Sets up the Web Reporting nodes
     * @param session the current session
     * @throws OlapDocsErrorException error in case of runtime error.
     */
    public void setupRequiredGlobalAreaNodesVIZ(final OlapDocsSession session)
        throws OlapDocsErrorException, RepositoryException
    {
        // root report
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_PATH(false)))
        {
            // The report root sits directly under the session root. Its entry name depends on
            // whether the session is in MF mode.
            setupRootReport(session);
            session.commit();
        }

        // root report app
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_APP_PATH(false)))
        {
            // The "app", "app-local" and "data" folders are each created directly under the report
            // root node.
            setupRootReportApp(session, session.getNodeRootReport(false));
            session.commit();
        }

        // root report app local
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_APP_LOCAL_PATH(false)))
        {
            // Like "app", "app-local" hangs under the report root, not under "app".
            setupRootReportAppLocal(session, session.getNodeRootReport(false));
            session.commit();
        }

        // root report app local service
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_APP_LOCAL_SERVICE_PATH(false)))
        {
            // The service folder goes under app-local, and the entity folders below are created
            // under the service folder.
            setupRootReportAppLocalService(session, session.getNodeRootReportAppLocal(false));
            session.commit();
        }

        // root report app local entity
        for(final OlapDocsAppLocalEntityType type : OlapDocsAppLocalEntityType.values())
        {
            // Each value of OlapDocsAppLocalEntityType gets its own folder, and each one is
            // checked and committed separately, so a run that was cut short resumes with the first
            // missing type.
            if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_APP_LOCAL_ENTITY_PATH(false, type)))
            {
                setupRootReportAppLocalEntity(session, session.getNodeRootReportAppLocalService(false), type);
                session.commit();
            }
        }

        // root report data
        final boolean ic3dataMigrate;
        // A missing data node is created fresh. An existing one counts as the older layout whose
        // content belongs in data/shared, and that flag steers setupRootReportDataShared.
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_DATA_PATH()))
        {
            ic3dataMigrate = false;
            setupRootReportData(session, session.getNodeRootReport(false));
            session.commit();
        }
        else
        {
            ic3dataMigrate = true;
        }

        // root report data shared
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH()))
        {
            // This runs only while data/shared is missing. With the flag set, the existing data
            // node becomes data/shared. Example: an old data/x ends up as data/shared/x.
            setupRootReportDataShared(session, session.getNodeRootReportData(), ic3dataMigrate);
            session.commit();
        }

        // root report data users
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH()))
        {
            setupRootReportDataUsers(session, session.getNodeRootReportData());
            session.commit();
        }

        // root report discussion
        if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_DISCUSSION_PATH()))
        {
            setupRootReportDiscussion(session, session.getNodeRootReport(false));
            session.commit();
        }

        // Default app-local files are written last, when app-local is known to exist.
        populateRootReportAppLocalVIZ(session);
    }

    /**
     * MF counterpart of the VIZ setup. Each call creates one folder only when it is missing, and
     * the calls are ordered parent before child because setupRequiredGlobalAreaNodeMF looks up the
     * parent node directly.
     */
    public void setupRequiredGlobalAreaNodesMF(final OlapDocsSession session, final OlapRuntime runtime)
        throws OlapDocsErrorException, RepositoryException
    {
        session.assertReportingMF();

        // root report
        setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_PATH(false), false);

        // root report app
        setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_APP_PATH(false), false);

        // root report app backups
        setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(false), false);

        // root report app local
        setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_APP_LOCAL_PATH(false), false);

        // root report data
        setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_DATA_PATH(), false);

        // root report gizmos
        final boolean migrateToGizmos = !session.nodeExists(session.NODE_ROOT_IC3_REPORT_GIZMOS_PATH(false));
        // migrateToGizmos is captured before the gizmos root is created, so the copy from the old
        // folders runs only on the call that creates that root.
        setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_GIZMOS_PATH(false), false);

        // root report gizmos/*
        final OlapDocsGizmoEntityType[] types =
                {
                    OlapDocsGizmoEntityType.APPLICATION,
                    OlapDocsGizmoEntityType.DASHBOARD,
                    OlapDocsGizmoEntityType.GADGET,
                };

        // Each gizmo type gets three folders: the entity folder, "shared" (readable by everybody)
        // and "users" (no permissions added).
        for (final OlapDocsGizmoEntityType type : types)
        {
            setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(false, type), false);
            setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_SHARED_PATH(false, type), true);
            setupRequiredGlobalAreaNodeMF(session, session.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(false, type), false);
        }

        // Shared data is migrated for applications and dashboards, user data only for dashboards;
        // GADGET matches no branch in the dispatch methods, so nothing is copied for it.
        if (migrateToGizmos)
        {
            for (final OlapDocsGizmoEntityType type : types)
            {
                setupRootReportGizmosEntityMigrateShared(session, type);
                setupRootReportGizmosEntityMigrateUsers(session, type);
            }
        }

        // Each config file is created only if absent. Its content comes from the kit zip when the
        // kit has an app-local copy, and from the built-in default otherwise.
        populateRootReportAppLocalMF(session, runtime, "ic3report-config.js");
        populateRootReportAppLocalMF(session, runtime, "ic3report-config.json5");
    }

    /**
     * Creates a single directory at path when it is missing. Its parent must already exist; a path
     * with no parent is resolved against the session root. When addDirectory fails, existence is
     * checked again: if another caller created the node in the meantime, the method returns
     * quietly, and otherwise the original exception is rethrown. Only a node created by this call
     * gets the everybody-read sharing; an existing node keeps its permissions.
     */
    private void setupRequiredGlobalAreaNodeMF(final OlapDocsSession session, final OlapPath path, final boolean withEverybodyRead)
        throws RepositoryException
    {
        // The debug markers follow the outcome: "??" for the check, "++" for the add, "--" for a
        // node that appeared concurrently.
        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal ?? " + path);

        if (!session.nodeExists(path))
        {
            final OlapPath parent = path.getParent();
            final Node<?> where = session.getNode(parent==null ? session.NODE_ROOT_PATH(false) : parent);
            final Node<?> added;
            try
            {
                if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal ++ " + path);
                added = where.addDirectory(path.getName().toPath());
            }
            catch (final RepositoryException ex)
            {
                // error or created in the meantime
                if (session.nodeExists(path))
                {
                    if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal -- " + path);
                    return;
                }
                throw ex;
            }

            // Gives the pseudo-principal "<everybody>" READ access to the newly added folder only.
            if (withEverybodyRead)
                added.updatePermissions(List.of(new OlapDocsSharing("<everybody>", OlapDocsPermissions.READ)));
        }
    }

    /**
     * The report root's entry name is chosen by the session's MF flag, and no permissions are
     * attached to it.
     */
    private void setupRootReport(final OlapDocsSession session)
            throws OlapDocsErrorException, RepositoryException
    {
        final Node<?> rootReportingLabels = session.getNodeRoot(false);

        final OlapPathEntry name = session.isReportingMF() ? OlapDocsRepository.NODE_IC3_REPORT_NAME_MF : OlapDocsRepository.NODE_IC3_REPORT_NAME;

        setupRootReportInternalNode(session, rootReportingLabels, name, false, null, null);
    }

    /**
     * Creates the "app" folder under the given report node and returns it; install code passes its
     * identifier to the zip import.
     */
    private Node<?> setupRootReportApp(final OlapDocsSession session,
                                       final Node<?> ic3report)
        throws RepositoryException
    {
        return setupRootReportInternalNode(session, ic3report, OlapDocsRepository.NODE_IC3_REPORT_APP_NAME, false, null, null);
    }

    private Node<?> setupRootReportApp(final OlapDocsSession session,
                                       final Node<?> ic3report,
                                       @Nullable final NodeMeta fromMeta)
            throws RepositoryException
    {
        return setupRootReportInternalNode(session, ic3report, OlapDocsRepository.NODE_IC3_REPORT_APP_NAME, false, fromMeta, null);
    }

    private Node<?> setupRootReportAppLocal(final OlapDocsSession session,
                                            final Node<?> ic3report)
        throws RepositoryException
    {
        return setupRootReportInternalNode(session, ic3report, OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_NAME, false, null, null);
    }

    /**
     * Only APPLICATION and DASHBOARD have older shared folders to migrate from; any other type is
     * ignored.
     */
    private void setupRootReportGizmosEntityMigrateShared(final OlapDocsSession session,
                                                          final OlapDocsGizmoEntityType type)
        throws OlapDocsErrorException, RepositoryException
    {
        if (type == OlapDocsGizmoEntityType.APPLICATION)
        {
            setupRootReportGizmosEntityMigrateApplicationsShared(session);
        }
        else if (type == OlapDocsGizmoEntityType.DASHBOARD)
        {
            setupRootReportGizmosEntityMigrateDashboardsShared(session);
        }
    }

    /**
     * Only dashboards had per-user folders in the old layout.
     */
    private void setupRootReportGizmosEntityMigrateUsers(final OlapDocsSession session,
                                                         final OlapDocsGizmoEntityType type)
        throws OlapDocsErrorException, RepositoryException
    {
        if (type == OlapDocsGizmoEntityType.DASHBOARD)
        {
            setupRootReportGizmosEntityMigrateDashboardsUsers(session);
        }
    }

    /**
     * Copies the old app-local APPLICATION entity folder into gizmos/application/shared. The
     * method returns early when that folder does not exist, which also makes it a no-op on a fresh
     * install.
     */
    private void setupRootReportGizmosEntityMigrateApplicationsShared(final OlapDocsSession session)
        throws OlapDocsErrorException, RepositoryException
    {
        final OlapPath existingApplicationsPath = session.NODE_ROOT_IC3_REPORT_APP_LOCAL_ENTITY_PATH(false, OlapDocsAppLocalEntityType.APPLICATION);
        if (!session.nodeExists(existingApplicationsPath))
            return;

        final Node<?> existingApplicationsNode = session.getNodeRootReportAppLocalEntity(OlapDocsAppLocalEntityType.APPLICATION);

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate APPLICATIONS/shared: " + existingApplicationsNode.getPath());

        // migrate to shared
        final Node<?> shared = session.getNode(session.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_SHARED_PATH(false, OlapDocsGizmoEntityType.APPLICATION));
        migrateToGizmo(session, OlapDocsGizmoEntityType.APPLICATION, existingApplicationsNode, shared);

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate APPLICATIONS/shared: deprecated");
        // The rename targets the parent of the applications folder, not the folder itself, so any
        // sibling entity folders under that parent are renamed with it.
        final OlapPath entities = existingApplicationsNode.getParent().getPath();
        // addToLast appends to the last path entry: an entry named "x" becomes "x.deprecated". The
        // old data stays in the repository under that name.
        session.move(entities, entities.addToLast(".deprecated"));
        session.commit();

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate APPLICATIONS/shared: completed");
    }

    /**
     * Copies the old data/shared dashboards into gizmos/dashboard/shared and then renames
     * data/shared itself with ".deprecated". It returns early when data/shared is absent.
     */
    private void setupRootReportGizmosEntityMigrateDashboardsShared(final OlapDocsSession session)
            throws OlapDocsErrorException, RepositoryException
    {
        final OlapPath existingDashboardsPath = session.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH();
        if (!session.nodeExists(existingDashboardsPath))
            return;

        final Node<?> existingDashboardsNode = session.getNodeRootReportDataShared();

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate DASHBOARDS/shared: " + existingDashboardsNode.getPath());

        // migrate to shared
        final Node<?> shared = session.getNode(session.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_SHARED_PATH(false, OlapDocsGizmoEntityType.DASHBOARD));
        migrateToGizmo(session, OlapDocsGizmoEntityType.DASHBOARD, existingDashboardsNode, shared);

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate DASHBOARDS/shared: deprecated");
        session.move(existingDashboardsNode.getPath(), existingDashboardsNode.getPath().addToLast(".deprecated"));
        session.commit();

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate DASHBOARDS/shared: completed");
    }

    /**
     * Same steps for the old data/users folder, which goes into gizmos/dashboard/users, so user
     * subfolders keep their relative paths.
     */
    private void setupRootReportGizmosEntityMigrateDashboardsUsers(final OlapDocsSession session)
            throws OlapDocsErrorException, RepositoryException
    {
        final OlapPath existingDashboardsPath = session.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH();
        if (!session.nodeExists(existingDashboardsPath))
            return;

        final Node<?> existingDashboardsNode = session.getNodeRootReportDataUsers();

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate DASHBOARDS/users: " + existingDashboardsNode.getPath());

        // migrate to users
        final Node<?> users = session.getNode(session.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(false, OlapDocsGizmoEntityType.DASHBOARD));
        migrateToGizmo(session, OlapDocsGizmoEntityType.DASHBOARD, existingDashboardsNode, users);

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate DASHBOARDS/users: deprecated");
        session.move(existingDashboardsNode.getPath(), existingDashboardsNode.getPath().addToLast(".deprecated"));
        session.commit();

        if (OlapLoggers.DOC_REPOSITORY.isWarnEnabled()) OlapLoggers.DOC_REPOSITORY.warn("[docs] migrate DASHBOARDS/users: completed");
    }

    /**
     * Visits the nodes under rootFrom through session.forEachNode and handles each one with
     * migrateToGizmoNode. The lambda cannot throw a checked exception, so RepositoryException is
     * wrapped in the unchecked OlapTunneledExceptionR.
     */
    private void migrateToGizmo(final OlapDocsSession session,
                                final OlapDocsGizmoEntityType type,
                                final Node<?> rootFrom,
                                final Node<?> rootTo)
            throws RepositoryException
    {
        session.forEachNode(rootFrom, node ->
            {
                try
                {
                    migrateToGizmoNode(session, type, rootFrom, rootTo, node);
                }
                catch (final RepositoryException ex)
                {
                    throw new OlapTunneledExceptionR(ex);
                }
            }
        );
    }

    /**
     * Maps one old node to its place under rootTo by name, and the order of the tests matters.
     * Names ending in ".icc-meta" are tested first, then the report extension, then the definition
     * extension, then plain directories, then application files. A folder whose name ends with the
     * report extension is therefore never recreated as a directory; its definition file takes its
     * path instead. Each copy or created directory is committed on its own.
     */
    private void migrateToGizmoNode(final OlapDocsSession session,
                                    final OlapDocsGizmoEntityType type,
                                    final Node<?> rootFrom,
                                    final Node<?> rootTo,
                                    final Node<?> node)
            throws RepositoryException
    {
        final String name = node.getName().getName();

        final OlapPath fromPath = node.getPath();
        final OlapPath fromPathRel = fromPath.relativeTo(rootFrom.getPath());

        if (name.endsWith(".icc-meta"))
        {
            OlapLoggers.DOC_REPOSITORY.info("-- [X] " + fromPath.toSimplePath());

            // Only a node named exactly ".icc-meta" is copied; other names ending in ".icc-meta"
            // are logged as ignored.
            if (name.equals(".icc-meta"))
            {
                final String fromPathS = node.getPath().toSimplePath();

                // The contains test runs on the whole path, so a meta file under any ancestor
                // whose name contains the report extension takes this branch.
                if (fromPathS.contains(OlapDocsReportHelper.REPORT_EXTENSION.getName()))
                {
                    // The meta of a report folder becomes a sibling file named after that folder.
                    // Example: relative path a/r<ext>/.icc-meta gives rootTo/a/r<ext>.icc-meta,
                    // and only the folder a is created.
                    final OlapPath toPath = rootTo.getPath().append(fromPathRel.getParent()).addToLast(".icc-meta");

                    OlapLoggers.DOC_REPOSITORY.info("<< [X] " + fromPath.toSimplePath());
                    OlapLoggers.DOC_REPOSITORY.info(">> [X] " + toPath.toSimplePath());

                    rootTo.addDirectories(fromPathRel.getParent().getParent());
                    session.copy(fromPath, toPath);
                    session.commit();
                }
                else
                {
                    // A meta file of an ordinary folder keeps its relative path, and its parent
                    // folders are created first.
                    final OlapPath toPath = rootTo.getPath().append(fromPathRel);

                    OlapLoggers.DOC_REPOSITORY.info("<< [X] " + fromPath.toSimplePath());
                    OlapLoggers.DOC_REPOSITORY.info(">> [X] " + toPath.toSimplePath());

                    rootTo.addDirectories(fromPathRel.getParent());
                    session.copy(fromPath, toPath);
                    session.commit();
                }
            }
            else
            {
                OlapLoggers.DOC_REPOSITORY.info("<< [X] *** ignored ***");
            }
        }
        else if (name.endsWith(OlapDocsReportHelper.REPORT_EXTENSION.getName()))
        {
            /* report nodes are not copied */
        }
        else if (name.endsWith(OlapDocsReportHelper.REPORT_DEFINITION_EXTENSION.getName()))
        {
            // The definition file takes the path of its report folder. Example: relative path
            // a/r<ext>/d<def-ext> is copied to rootTo/a/r<ext>, with a created beforehand.
            final OlapPath toPath = rootTo.getPath().append(fromPathRel.getParent());

            OlapLoggers.DOC_REPOSITORY.debug("<< [D] " + fromPath.toSimplePath());
            OlapLoggers.DOC_REPOSITORY.debug(">> [D] " + toPath.toSimplePath());

            rootTo.addDirectories(fromPathRel.getParent().getParent());
            session.copy(fromPath, toPath);
            session.commit();
        }
        else if (node.isDirectory())
        {
            // Plain directories are recreated empty at the same relative path; their files are
            // handled when the traversal reaches them.
            final OlapPath toPath = rootTo.getPath().append(fromPathRel);

            OlapLoggers.DOC_REPOSITORY.debug("<< [F] " + fromPath.toSimplePath());
            OlapLoggers.DOC_REPOSITORY.debug(">> [F] " + toPath.toSimplePath());

            rootTo.addDirectories(fromPathRel);
            session.commit();
        }
        else if (type == OlapDocsGizmoEntityType.APPLICATION)
        {
            // For applications, any other file is copied with the type's extension appended to its
            // name. For other types, files that match no earlier test are not copied.
            final OlapPath toPath = rootTo.getPath().append(fromPathRel).addToLast(type.extension);

            OlapLoggers.DOC_REPOSITORY.debug("<< [A] " + fromPath.toSimplePath());
            OlapLoggers.DOC_REPOSITORY.debug(">> [A] " + toPath.toSimplePath());

            session.copy(fromPath, toPath);
            session.commit();
        }
    }

    /**
     * In MF mode the service folder gets a different entry name and the everybody-read sharing; in
     * VIZ mode it has neither.
     */
    private Node<?> setupRootReportAppLocalService(final OlapDocsSession session,
                                                   final Node<?> ic3reportAppLocal)
        throws RepositoryException
    {
        final OlapPathEntry name = session.isReportingMF() ? OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_SERVICE_NAME_MF : OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_SERVICE_NAME;
        final boolean addPerms = session.isReportingMF();

        return setupRootReportInternalNode(session, ic3reportAppLocal, name, addPerms, null, null);
    }

    /**
     * The entity folder name comes from the enum, in its MF or its plain form, depending on the
     * session mode.
     */
    private Node<?> setupRootReportAppLocalEntity(final OlapDocsSession session,
                                                  final Node<?> ic3reportAppLocal,
                                                  final OlapDocsAppLocalEntityType type)
        throws RepositoryException
    {
        final OlapPathEntry path = session.isReportingMF() ? type.pathMF() : type.path();
        return setupRootReportInternalNode(session, ic3reportAppLocal, path, false, null, null);
    }

    private Node<?> setupRootReportData(final OlapDocsSession session,
                                        final Node<?> ic3report)
        throws RepositoryException
    {
        return setupRootReportInternalNode(session, ic3report, OlapDocsRepository.NODE_IC3_REPORT_DATA_NAME, false, null, null);
    }

    /**
     * Returns the node at data/shared. On a fresh data node it creates shared with everybody-read.
     * When migrating, the existing data node is turned into shared as the steps below describe.
     */
    private Node<?> setupRootReportDataShared(final OlapDocsSession session,
                                              final Node<?> ic3data,
                                              final boolean ic3dataMigrate)
            throws OlapDocsErrorException, RepositoryException
    {
        final Node<?> ic3dataShared;

        if (!ic3dataMigrate)
        {
            ic3dataShared = setupRootReportInternalNode(session, ic3data, OlapDocsRepository.NODE_IC3_REPORT_DATA_SHARED_NAME, true, null, null);
        }
        else
        {
            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] migrate " + ic3data.getPath().append(OlapPathEntry.create("shared")));

            // migrate the existing data node:
            // - move it aside (name + '-moving')
            // - create a new data node
            // - move the moved-aside node into the new data node as 'shared'
            // - add the default access-rights ('everybody') if it has none
            final OlapPath ic3dataMoving = ic3data.getPath().addToLast("-moving");
            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] moving " + ic3data.getPath() + " into " + ic3dataMoving);
            // The old node must leave its name before a new data node of the same name can be
            // created.
            session.move(ic3data.getPath(), ic3dataMoving);
            // The new data node is created under the node that getNodeRootReport returns after the
            // move, not from the stale ic3data reference.
            setupRootReportData(session, session.getNodeRootReport(false));
            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] moving " + ic3dataMoving + " into " + session.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH());
            session.move(ic3dataMoving, session.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH());
            ic3dataShared = session.getNodeRootReportDataShared();
            // Sharings the old node already had are kept; the everybody-read default is added only
            // when it has none.
            if (!OlapDocsHelper.hasSharings(ic3dataShared))
            {
                if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] adding default access-rights to " + ic3dataShared.getPath());
                addReportInternalNodeSharing(ic3dataShared);
            }
        }

        return ic3dataShared;
    }

    private Node<?> setupRootReportDataUsers(final OlapDocsSession session,
                                             final Node<?> ic3data)
        throws RepositoryException
    {
        return setupRootReportInternalNode(session, ic3data, OlapDocsRepository.NODE_IC3_REPORT_DATA_USERS_NAME, false, null, null);
    }

    private Node<?> setupRootReportDiscussion(final OlapDocsSession session,
                                              final Node<?> ic3report)
            throws RepositoryException
    {
        return setupRootReportInternalNode(session, ic3report, OlapDocsRepository.NODE_IC3_REPORT_DISCUSSION_NAME, false, null, null);
    }

    /**
     * Adds directory name under where and returns it. With addPerms, fromMeta decides the
     * permissions: when it is null the node gets everybody-read, and otherwise it gets the
     * permission list of fromMeta. Without addPerms no permissions are set.
     */
    private Node<?> setupRootReportInternalNode(final OlapDocsSession session,
                                                final Node<?> where,
                                                final OlapPathEntry name,
                                                final boolean addPerms,
                                                @Nullable final NodeMeta fromMeta,
                                                @Nullable final String owner)
        throws RepositoryException
    {
        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal >> " + where.getPath().append(name));

        final Node<?> rootLabelNode = where.addDirectory(name.toPath());

        if (addPerms)
        {
            if (fromMeta == null)
            {
                addReportInternalNodeSharing(rootLabelNode);
            }
            else
            {
                final List<OlapDocsSharing> fromSharings = fromMeta.getPermissions();
                rootLabelNode.updatePermissions(fromSharings);
            }
        }

        return rootLabelNode;
    }

    /**
     * Writes the three VIZ app-local files (a config script, a local script and a stylesheet),
     * each only when no node of that name exists, so edited copies survive later startups.
     */
    private void populateRootReportAppLocalVIZ(final OlapDocsSession session)
        throws OlapDocsErrorException, RepositoryException
    {
        final Node<?> appLocalNode = session.getNodeRootReportAppLocal(false);

        // The default content is a template whose function body holds only commented-out examples,
        // so the file changes nothing until it is edited.
        setupReportAppLocalFile(session,
                                appLocalNode,
                                OlapPathEntry.create("ic3report-config.js"),
                                "/*                                                                                                    \n" +
                                   " * ic3 Web Reporting : initial 3rd-party libraries configuration setup.                                         \n" +
                                   " *                                                                                                              \n" +
                                   " * http://www.vendor.example/support/documentation/reporting/conf/ic3LocalSettings.html                         \n" +
                                   " *                                                                                                              \n" +
                                   " */                                                                                                             \n" +
                                   "                                                                                                                \n" +
                                   "/*                                                                                                              \n" +
                                   " * Optional method to configure which 3rd-party libraries to ignore if not used.                                \n" +
                                   " *                                                                                                              \n" +
                                   " * @param options {                                                                                             \n" +
                                   " *      libs {                                                                                                  \n" +
                                   " *         amCharts   : boolean,                                                                                \n" +
                                   " *         GoogleMaps : boolean,                                                                                \n" +
                                   " *         GoogleViz  : boolean,                                                                                \n" +
                                   " *         TinyMCE    : boolean,                                                                                \n" +
                                   " *      }                                                                                                       \n" +
                                   " *                                                                                                              \n" +
                                   " *      request : {                                                                                             \n" +
                                   " *         compress: boolean,                                                                                   \n" +
                                   " *         compressMinLength: number,                                                                           \n" +
                                   " *                                                                                                              \n" +
                                   " *         cache: {                                                                                             \n" +
                                   " *            enabled                    : boolean,                                                             \n" +
                                   " *            maxSize                    : number, - Maximum Cache size (MB)                                    \n" +
                                   " *            schemaChangeCheckFrequency : number - How often query server to check is schema have changed (ms) \n" +
                                   " *         }                                                                                                    \n" +
                                   " * }                                                                                                            \n" +
                                   " *                                                                                                              \n" +
                                   " */                                                                                                             \n" +
                                   "function ic3config(options) {                                                                                   \n" +
                                   "                                                                                                                \n" +
                                   "// e.g., loading jQuery from CDN server                                                                         \n" +
                                   "// options.customLibraries.jquery        = 'https://code.jquery.com/jquery-2.2.4.min.js';                       \n" +
                                   "                                                                                                                \n" +
                                   "// e.g., do NOT load jsHint library                                                                             \n" +
                                   "// options.customLibraries.jshint        = false;                                                               \n" +
                                   "                                                                                                                \n" +
                                   "// e.g., do NOT load the Google Visualization library                                                           \n" +
                                   "// options.libs.GoogleViz = false;                                                                              \n" +
                                   "                                                                                                                \n" +
                                   "// e.g., load the Google Visualization library in French                                                        \n" +
                                   "// options.libs.GoogleViz_language = 'fr';                                                                      \n" +
                                   "                                                                                                                \n" +
                                   "}");

        // The whole ic3bootstrapLocal function in this template sits inside a block comment; only
        // the trailing comment line is meant for user code.
        setupReportAppLocalFile(session,
                                appLocalNode,
                                OlapPathEntry.create("ic3report-local.js"),
                                "/*                                                                                \n" +
                                   " * ic3 Web Reporting : specific JS code available to all reports.                           \n" +
                                   " *                                                                                          \n" +
                                   " * https://www.vendor.example/support/documentation/reporting/conf/ic3LocalSettings.html    \n" +
                                   " */                                                                                         \n" +
                                   "                                                                                            \n" +
                                   "/*                                                                                          \n" +
                                   " * Optional method to load JS libraries.                                                    \n" +
                                   " *                                                                                          \n" +
                                   " * @param options {                                                                         \n" +
                                   " *      root      the path to the ic3report application that contains the lib directory     \n" +
                                   " *                e.g., /dorveFen/doc/ic3-report/app/                                         \n" +
                                   " *                                                                                          \n" +
                                   " *      rootLocal the path that contains this file                                          \n" +
                                   " *                e.g., /dorveFen/doc/ic3-report/app-local/                                   \n" +
                                   " *                                                                                          \n" +
                                   " *      callback  the function to call when the local processing is done                    \n" +
                                   " * }                                                                                        \n" +
                                   "function ic3bootstrapLocal(options) {                                                       \n" +
                                   "                                                                                            \n" +
                                   "   // Add your code that is loading your libraries...                                       \n" +
                                   "                                                                                            \n" +
                                   "   // var libs = ['foo.js', 'bar.js'];                                                      \n" +
                                   "   // $script( libs, function() {                                                           \n" +
                                   "         // foo.js & bar.js is ready                                                        \n" +
                                   "         // options.callback && options.callback();                                         \n" +
                                   "   // });                                                                                   \n" +
                                   "                                                                                            \n" +
                                   "   // Once done notify the caller                                                           \n" +
                                   "   options.callback && options.callback();                                                  \n" +
                                   "}                                                                                           \n" +
                                   "*/                                                                                          \n" +
                                   "                                                                                            \n" +
                                   "                                                                                            \n" +
                                   "/* Your standard JS code (the reporting library is loaded and the user is not logged) */    \n");

        // The stylesheet default is a header comment only.
        setupReportAppLocalFile(session,
                                appLocalNode,
                                OlapPathEntry.create("ic3report-local.css"),
                                "/**                                                                               \n" +
                                   " * ic3 Web Reporting : look & feel available to all reports.                                \n" +
                                   " *                                                                                          \n" +
                                   " * https://www.vendor.example/support/documentation/reporting/conf/ic3LocalSettings.html    \n" +
                                   " */                                                                                         \n");
    }

    /**
     * Supports only two file names. For any other config value the method returns before the MF
     * assertion and writes nothing. The default content for each supported name registers the same
     * single plugin entry.
     */
    private void populateRootReportAppLocalMF(final OlapDocsSession session, final OlapRuntime runtime, final String config)
            throws OlapDocsErrorException, RepositoryException
    {
        final String content;

        if ("ic3report-config.js".equals(config))
        {
            content = "const ic3config = function (mode, options, context) {\n" +
                            "\n" +
                            "    console.log(\"[ic3-config] mode [\" + mode + \"] processing the options\", options, context);\n" +
                            "\n" +
                            "    if (mode === \"production\") {\n" +
                            "\n" +
                            "        options.plugins = options.plugins || [];\n" +
                            "\n" +
                            "        options.plugins.push({\n" +
                            "            url: \"plugins/amcharts4/remoteEntry.js\",\n" +
                            "            scope: \"amCharts4\",\n" +
                            "            module: \"./PluginDefinition\",\n" +
                            "        });\n" +
                            "\n" +
                            "    }\n" +
                            "\n" +
                            "}";
        }
        else if ("ic3report-config.json5".equals(config))
        {
            content = "{\n" +
                        "  plugins: [\n" +
                        "    {\n" +
                        "      url: \"plugins/amcharts4/remoteEntry.js\",\n" +
                        "      scope: \"amCharts4\",\n" +
                        "      module: \"./PluginDefinition\",\n" +
                        "    }\n" +
                        "  ]\n" +
                        "}";
        }
        else
            return;

        session.assertReportingMF();

        final Node<?> appLocalNode = session.getNodeRootReportAppLocal(false);

        // The supplier runs only when the file is missing, so the kit zip is opened only in that
        // case.
        setupReportAppLocalFileEx(session,
                appLocalNode,
                OlapPathEntry.create(config),
                () -> {

                    final String contentFromKit = getContentFromKit(runtime, config);
                    // Content found in the kit takes precedence over the built-in default.
                    return contentFromKit != null ? contentFromKit : content;
                }
        );
    }

    /**
     * Reads "app-local/" + config from the Web Dashboards kit zip and returns it as text, or null
     * when no entry has exactly that name or the kit cannot be read. The entries are scanned in
     * order, and the first exact match is read from the stream positioned at that entry. The lines
     * are joined with "\n", so line endings are normalized and a trailing newline is dropped:
     * "a\r\nb\n" becomes "a\nb".
     */
    @Nullable
    private static String getContentFromKit(final OlapRuntime runtime, final String config)
    {
        try
        {
            final File zip = runtime.getWebDashboardsKit();

            try (final InputStream backupIn = Files.newInputStream(zip.toPath()))
            {
                try (final ZipInputStream in = new ZipInputStream(backupIn))
                {
                    ZipEntry zipEntry;
                    while ((zipEntry = in.getNextEntry()) != null)
                    {
                        final String path = zipEntry.getName();
                        if (("app-local/" + config).equals(path))
                        {
                            final List<String> content = IOUtils.readLines(in, StandardCharsets.UTF_8);
                            return String.join("\n", content);
                        }
                    }
                }
            }
        }
        catch (final IOException | RuntimeException ex)
        {
            // unreadable kit: log and fall back to the default content
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve custom " + config + " error => fallback to default", ex);
        }
        return null;
    }

    /**
     * Creates the file with its fixed content only when appLocalNode has no child of that name,
     * and commits right away; an existing file is never changed.
     */
    private void setupReportAppLocalFile(final OlapDocsSession session,
                                         final Node<?> appLocalNode,
                                         final OlapPathEntry fileName,
                                         final String fileContent)
        throws RepositoryException
    {
        if (!appLocalNode.hasNode(fileName))
        {
            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal >> " + appLocalNode.getPath().append(OlapPathEntry.create("app-local")).append(fileName));
            appLocalNode.addFile(fileName.toPath(), true, fileContent);
            session.commit();
        }
    }

    /**
     * Variant with content produced on demand. The supplier is called only when the file is
     * missing, and the add is handled like a folder creation: if the add fails but the file now
     * exists, it is taken as created concurrently and the method returns, and otherwise the error
     * is rethrown.
     */
    private void setupReportAppLocalFileEx(final OlapDocsSession session,
                                           final Node<?> appLocalNode,
                                           final OlapPathEntry fileName,
                                           final Supplier<String> fileContent)
            throws RepositoryException
    {
        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal ?? " + appLocalNode.getPath().append(OlapPathEntry.create("app-local")).append(fileName));

        if (!appLocalNode.hasNode(fileName))
        {
            final String fileContentEx = fileContent.get();
            try
            {
                if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal ++ " + appLocalNode.getPath().append(OlapPathEntry.create("app-local")).append(fileName));
                appLocalNode.addFile(fileName.toPath(), true, fileContentEx);
            }
            catch (final RepositoryException ex)
            {
                // error or created in the meantime
                if (appLocalNode.hasNode(fileName))
                {
                    if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) OlapLoggers.DOC_REPOSITORY.debug("[docs] internal -- " + appLocalNode.getPath().append(OlapPathEntry.create("app-local")).append(fileName));
                    return;
                }
                throw ex;
            }
        }
    }

    /**
     * Grants READ to "<everybody>" and nothing else; updatePermissions receives this one-entry
     * list.
     */
    private void addReportInternalNodeSharing(final Node<?> node)
        throws RepositoryException
    {
        final List<OlapDocsSharing> sharings = new ArrayList<>();
        sharings.add(new OlapDocsSharing("<everybody>", OlapDocsPermissions.READ));
        node.updatePermissions(sharings);
    }

    /**
     * Makes sure the current user's folder exists under gizmos/<type>/users and returns it, or
     * returns null after logging when creation or lookup fails. A read-only session cannot create
     * nodes, so creation goes through a startup session opened on the repository field with the
     * same temp directory and MF flag, and the node is then read back through the caller's
     * session. The users folder itself must already exist.
     */
    @Nullable
    public Node<?> setupUserHomeFolder(final OlapDocsSession session, final OlapDocsGizmoEntityType type)
    {
        final OlapPath homePath = session.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(false, type).append(OlapPathEntry.create(session.getUserName()));

        try
        {
            final OlapDocsSession sessionW = session.isReadOnly() ? repository.createStartupSession(session.getTmpDirectory(), session.isReportingMF()) : session;

            setupRequiredGlobalAreaNodeMF(sessionW, homePath, false);
        }
        catch (final OlapDocsErrorException | RepositoryException ex)
        {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not setup home folder [" + homePath.toErrorPath() + "]", ex);
            return null;
        }

        try
        {
            return session.getNode(homePath);
        }
        catch (final RepositoryException ex)
        {
            OlapLoggers.DOC_REPOSITORY.error("[docs] missing home folder [" + homePath.toErrorPath() + "]", ex);
            return null;
        }
    }

    /**
     * @param zip the Web Reporting Kit (.zip)
     */
    public void autoInstallWebReporting(final OlapDocsRepository repository,
                                        final OlapDocsSession session,
                                        final File zip)
        throws OlapDocsErrorException
    {
        // Checks whether an install is needed and performs it inside the install lock, so a
        // concurrent manual install cannot run between the check and the import. It uses the
        // repository argument, not the field. A missing kit is only logged, and "done" is logged
        // even when an exception escapes.
        OlapLoggers.DOC_REPOSITORY.info("[docs] Web Reporting auto-install started");

        try
        {
            synchronized (installWebReportingLOCK)
            {
                if (requiresWebReportingAutoInstall(repository, session))
                {
                    if (zip.exists() && zip.isFile())
                    {
                        OlapLoggers.DOC_REPOSITORY.info("[docs] Web Reporting auto-install installing from : " + zip.getAbsolutePath());
                        doInstallWebReporting(repository, session, zip.getName(), zip, false);
                    }
                    else
                    {
                        OlapLoggers.DOC_REPOSITORY.info("[docs] Web Reporting auto-install missing kit : " + zip.getAbsolutePath());
                    }
                }
                else
                {
                    OlapLoggers.DOC_REPOSITORY.info("[docs] Web Reporting auto-install not required");
                }
            }
        }
        finally
        {
            OlapLoggers.DOC_REPOSITORY.info("[docs] Web Reporting auto-install done");
        }
    }

    /**
     * Returns true only when auto-install is enabled and the report root exists with either no app
     * folder or an empty one. With the root missing it returns false. Example: enabled, root
     * present, app present with one child gives false.
     */
    private boolean requiresWebReportingAutoInstall(final OlapDocsRepository repository,
                                                    final OlapDocsSession session)
        throws OlapDocsErrorException
    {
        if (!session.isWebReportingAutoInstall())
            return false;

        try
        {
            if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_PATH(false)))
            {
                return false;
            }
            else if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_APP_PATH(false)))
            {
                return true;
            }
            else
            {
                final Node<?> app = session.getNodeRootReportApp(false);
                final NodeIterator<?> appNodes = app.getNodes();

                if (!appNodes.hasNext())
                    return true;
                else
                    return false;
            }
        }
        catch (final RepositoryException ex)
        {
            OlapLoggers.DOC_REPOSITORY.error("[docs] Web Reporting auto-install error", ex);
            // Repository failures during the check are turned into the Reporting install error
            // code.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.INSTALL_IC3_REPORT_ERROR, ex.getMessage());
        }
    }

    /**
     * Installs Web Dashboards from the given file
     * @param session the current session
     * @throws OlapDocsErrorException error in case of runtime error.
     */
    public void installWebDashboards(final OlapDocsSession session, final String file, final File uploadedFile, final boolean backup)
            throws OlapDocsErrorException
    {
        // Uploaded-kit entry point for Dashboards; it takes the same lock as every other install.
        synchronized (installWebReportingLOCK)
        {
            doInstallWebDashboards(session, file, uploadedFile, backup);
        }
    }

    /**
     * Installs Web Reporting from the given file
     * @param session the current session
     * @throws OlapDocsErrorException error in case of runtime error.
     */
    public void installWebReporting(final OlapDocsRepository repository, final OlapDocsSession session, final String file, final File uploadedFile, final boolean backup)
            throws OlapDocsErrorException
    {
        // Uploaded-kit entry point for Reporting; backup decides whether the current app folder is
        // kept under a timestamped name or deleted.
        synchronized (installWebReportingLOCK)
        {
            doInstallWebReporting(repository, session, file, uploadedFile, backup);
        }
    }

    /**
     * Replaces the app folder and imports the zip into it. When app exists and backup is true, app
     * is moved to a timestamped sibling and a new app is created with the old meta passed in;
     * without backup the old app is removed by identifier. Both repository and I/O failures become
     * an OlapDocsErrorException.
     */
    private void doInstallWebReporting(final OlapDocsRepository repository, final OlapDocsSession session, final String file, final File uploadedFile, final boolean backup)
        throws OlapDocsErrorException
    {
        try
        {
            final Node<?> ic3report = session.getNodeRootReport(false);
            final Node<?> ic3reportApp;

            if (session.nodeExists(session.NODE_ROOT_IC3_REPORT_APP_PATH(false)))
            {
                final Node<?> app = session.getNodeRootReportApp(false);
                final NodeMeta appMeta = app.getMeta();

                if (backup)
                {
                    final OlapPath fromP = app.getPath();
                    final OlapPath toP = getBackupPath(app);
                    session.move(fromP, toP);
                    ic3reportApp = setupRootReportApp(session, ic3report, appMeta);
                }
                else
                {
                    session.removeItem(app.getIdentifier());
                    ic3reportApp = setupRootReportApp(session, ic3report);
                }
            }
            else
            {
                ic3reportApp = setupRootReportApp(session, ic3report);
            }

            // The import writes into the new app folder, addressed by its identifier.
            OlapDocsZipHelper.importZipFile(repository, session, true, ic3reportApp.getIdentifier(), file, uploadedFile, null, true);
        }
        catch(final RepositoryException | IOException ex)
        {
            OlapLoggers.DOC_REPOSITORY.error("[docs] install ic3-report error", ex);
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.INSTALL_IC3_REPORT_ERROR, ex.getMessage());
        }
    }

    /**
     * Returns a free sibling path named "<name> (<yyyy-MM-dd HH-mm-ss>)". The timestamp has
     * one-second resolution, so when that name is taken the loop rebuilds it from the current time
     * until the next second gives an unused name. Locale.US keeps the digits ASCII, and the
     * formatter is local, so calls do not share it.
     */
    public static OlapPath getBackupPath(final Node<?> node)
        throws RepositoryException
    {
        final Node<?> parentNode = node.getParent();
        final OlapPathEntry name = node.getName();

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);

        OlapPathEntry backupName;
        do
        {
            final String now = format.format(new Date());
            backupName = OlapPathEntry.create(name + " (" + now + ")");
        }
        while(parentNode.hasNode(backupName));

        return parentNode.getPath().append(backupName);
    }

    /**
     * Installs the new version of Web Dashboards
     * @param session the current session
     * @throws OlapDocsErrorException error in case of runtime error.
     */
    public void installWebDashboardsFromKit(final OlapDocsSession session, File kit)
            throws OlapDocsErrorException
    {
        // Kit installs always pass backup = true, so the previous app is kept under a timestamped
        // name.
        synchronized (installWebReportingLOCK)
        {
            doInstallWebDashboards(session, kit.getName(), kit, true);
        }
    }

    /**
     * Installs the new version of Web Reporting
     * @param session the current session
     * @throws OlapDocsErrorException error in case of runtime error.
     */
    public void installWebReportingFromKit(final OlapDocsRepository repository, final OlapDocsSession session, File kit)
        throws OlapDocsErrorException
    {
        // Same rule for Reporting kits: the current app folder is always moved to a timestamped
        // backup.
        synchronized (installWebReportingLOCK)
        {
            doInstallWebReporting(repository, session, kit.getName(), kit, true);
        }
    }

    /**
     * @param zip the Web Dashboards Kit (.zip)
     */
    public void autoInstallWebDashboards(final OlapDocsSession session,
                                         final File zip)
            throws OlapDocsErrorException
    {
        // Fails before any logging or locking when the session is not in MF mode; after that it
        // follows the same pattern as the Reporting auto-install.
        session.assertReportingMF();

        OlapLoggers.DOC_REPOSITORY.info("[docs] Web Dashboards auto-install started");

        try
        {
            synchronized (installWebReportingLOCK)
            {
                if (requiresWebDashboardsAutoInstall(session))
                {
                    if (zip.exists() && zip.isFile())
                    {
                        OlapLoggers.DOC_REPOSITORY.info("[docs] Web Dashboards auto-install installing from : " + zip.getAbsolutePath());
                        doInstallWebDashboards(session, zip.getName(), zip, false);
                    }
                    else
                    {
                        OlapLoggers.DOC_REPOSITORY.info("[docs] Web Dashboards auto-install missing kit : " + zip.getAbsolutePath());
                    }
                }
                else
                {
                    OlapLoggers.DOC_REPOSITORY.info("[docs] Web Dashboards auto-install not required");
                }
            }
        }
        finally
        {
            OlapLoggers.DOC_REPOSITORY.info("[docs] Web Dashboards auto-install done");
        }
    }

    /**
     * Same decision rules as the Reporting check, under the Dashboards flag. The iterator is
     * closed by try-with-resources, which is why IOException is caught here as well.
     */
    private boolean requiresWebDashboardsAutoInstall(final OlapDocsSession session)
            throws OlapDocsErrorException
    {
        session.assertReportingMF();

        if (!session.isWebDashboardsAutoInstall())
            return false;

        try
        {
            if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_PATH(false)))
            {
                return false;
            }
            else if (!session.nodeExists(session.NODE_ROOT_IC3_REPORT_APP_PATH(false)))
            {
                return true;
            }
            else
            {
                final Node<?> app = session.getNodeRootReportApp(false);

                try(final NodeIterator<?> appNodes = app.getNodes())
                {
                    if (appNodes.hasNext())
                        return false;
                    else
                        return true;
                }
            }
        }
        catch (final RepositoryException | IOException ex)
        {
            OlapLoggers.DOC_REPOSITORY.error("[docs] Web Dashboards auto-install error", ex);
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_ERROR, ex.getMessage());
        }
    }

    /**
     * Hands the kit to the session together with a filter on zip entry names. The filter accepts
     * only entries whose names begin with the app, help, doc or plugins entry name followed by
     * "/"; an entry named exactly "app" with no slash is rejected. The session does the actual
     * copy, and the backup flag is passed through.
     */
    private void doInstallWebDashboards(final OlapDocsSession session, final String file, final File uploadedFile, final boolean backup)
            throws OlapDocsErrorException
    {
        session.assertReportingMF();

        try
        {
            final Predicate<String> filter =
                    zipEntryName ->
                    zipEntryName.startsWith(OlapDocsRepository.NODE_IC3_REPORT_APP_NAME.getName() + "/") ||
                    zipEntryName.startsWith(OlapDocsRepository.NODE_IC3_REPORT_HELP_NAME.getName() + "/") ||
                    zipEntryName.startsWith(OlapDocsRepository.NODE_IC3_REPORT_DOC_NAME.getName() + "/") ||
                    zipEntryName.startsWith(OlapDocsRepository.NODE_IC3_REPORT_PLUGINS_NAME.getName() + "/");

            session.installWebDashboards(uploadedFile, filter, backup);
        }
        catch(final RepositoryException ex)
        {
            OlapLoggers.DOC_REPOSITORY.error("[docs] install ic3-reporting error", ex);
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_ERROR, ex.getMessage());
        }
    }

    /**
     * Restores Dashboards from the backup identified by timestamp, under the shared install lock.
     */
    public void installWebDashboardsFromBackup(final OlapDocsRepository repository, final OlapDocsSession session, final String timestamp)
        throws OlapDocsErrorException
    {
        synchronized (installWebReportingLOCK)
        {
            doInstallWebDashboardsFromBackup(repository, session, timestamp);
        }
    }

    private void doInstallWebDashboardsFromBackup(final OlapDocsRepository repository, final OlapDocsSession session, final String timestamp)
        throws OlapDocsErrorException
    {
        session.assertReportingMF();

        try
        {
            // The session looks up the backup by the timestamp string and installs it; repository
            // failures are wrapped with the Dashboards install error code.
            session.installWebDashboardsFromBackup(timestamp);
        }
        catch (final RepositoryException ex)
        {
            OlapLoggers.DOC_REPOSITORY.error("[docs] install ic3-reporting from backup error", ex);
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_ERROR, ex.getMessage());
        }
    }
}
