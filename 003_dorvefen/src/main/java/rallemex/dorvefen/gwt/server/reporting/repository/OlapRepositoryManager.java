/*
 * Builds and hands out, per tenant, a set of four repositories (docs, web-public, file-system root
 * and MDX query) held together in an OlapRepositories value. The global set must be built by
 * createRootReportRepository, which stores it under a fixed no-tenant key. Tenant sets are built
 * lazily by the first getter call whose runtime context carries a tenant. Every public getter goes
 * through getOrCreateRepositories, so a tenantless getter fails before the global set exists and
 * waits while it is being built. All sets share the one audit manager.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.gwt.server.reporting.audit.OlapDocsAuditManager;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingLocation;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.webpub.OlapDocsFileSystemRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.webpub.OlapDocsPublicRepository;
import rallemex.dorvefen.gwt.server.repository.CompositeTypeRepository;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.configuration.DorveFenMimeTypesConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapRepositoryManager {
    private final DorveFenEngine engine;
    private final OlapDocsAuditManager auditManager;
    /**
     * Keyed by tenant name, plus the "$IC3_NO_TENANT_KEY$" entry for the global set; a concurrent
     * map because getters on several threads may insert tenant sets while others read.
     */
    private final Map<String, OlapRepositories> repositories;
    /**
     * Tracks global setup: -1 before createRootReportRepository is called or after it fails, 0 while it runs, 1 once
     * the global repositories are stored. Volatile so waiting threads see the change.
     */
    private volatile int initSequence;

    /**
     * Builds no repositories; initSequence starts at -1 so global lookups fail fast until
     * createRootReportRepository runs.
     */
    public OlapRepositoryManager(DorveFenEngine engine) {
        repositories = new ConcurrentHashMap<String, OlapRepositories>();
        this.engine = engine;

        auditManager = new OlapDocsAuditManager();
        initSequence = -1;
    }

    public OlapDocsActualRepository createRootReportRepository() {
        // Set before any construction so that a getter racing with this call sleeps in
        // getOrCreateGlobalRepositories instead of throwing.
        initSequence = 0;

        try {
            OlapLoggers.GENERAL.info("[docs] create repository started");

            OlapEngineApplicationContext appContext = engine.getOlapEngineApplicationContext();
            // A runtime context built from the engine's application context supplies the resolved
            // directories and the root file system used by the global set.
            OlapRuntimeContext runtimeContext = OlapRuntimeContext.create(appContext);
            OlapRuntime runtime = engine.getRuntime();
            OlapDirectoriesResolved directoriesResolved = runtimeContext.getDirectoriesResolved();

            File docsLocation = directoriesResolved.getDocsRepositoryDirectory();
            DorveFenServerConfiguration configuration = engine.getConfiguration();
            OlapReportingComponentConfiguration reportingConfiguration = configuration.getReportingConfiguration();
            // The reporting configuration may be absent, in which case the docs repository
            // receives a null location.
            OlapReportingLocation reportingLocation = reportingConfiguration != null ? reportingConfiguration.getLocation() : null;
            DorveFenMimeTypesConfiguration mimeTypes = configuration.getMimeTypesConfiguration();
            OlapDashboardAppInfo info = new OlapDashboardAppInfo(engine);

            // The last argument, which setupTenantReportRepository names installDashboardApp, is
            // true here, whereas lazily built tenant sets pass false.
            OlapDocsActualRepository reportRepository = new OlapDocsActualRepository(
                    info,
                    runtime,
                    directoriesResolved,
                    appContext,
                    reportingLocation,
                    auditManager,
                    mimeTypes,
                    docsLocation,
                    true);

            File webPubDirectory = directoriesResolved.getWebPubDirectory();
            // A second app-info instance, shared by the public and file-system repositories but
            // not by the docs repository.
            OlapDashboardAppInfo sharedAppInfo = new OlapDashboardAppInfo(engine);
            OlapDocsPublicRepository publicRepository = new OlapDocsPublicRepository(runtime, sharedAppInfo, webPubDirectory, mimeTypes);

            OlapFileSystem fileSystem = runtimeContext.getRootFileSystem();
            boolean fileSystemVisible = engine.isFileSystemRootVisibleInDocs();
            OlapDocsFileSystemRepository fsRepository = new OlapDocsFileSystemRepository(sharedAppInfo, fileSystem, fileSystemVisible, mimeTypes);

            CompositeTypeRepository mdxQuery = new CompositeTypeRepository(
                    directoriesResolved.getVfs(),
                    directoriesResolved.getTmpDirectory(),
                    directoriesResolved.getMdxRepositoryDirectory());

            OlapRepositories repos = new OlapRepositories(reportRepository, publicRepository, fsRepository, mdxQuery);
            // Stored under the same key that getOrCreateGlobalRepositories reads; a second call to
            // this method replaces the earlier entry.
            repositories.put("$IC3_NO_TENANT_KEY$", repos);

            // Set only after the put, so a waiter that sees 1 also finds the map entry. If
            // construction throws, the value goes back to -1 and waiters stop waiting.
            initSequence = 1;

            OlapLoggers.GENERAL.info("[docs] create repository completed");

            return repos.reportRepository;
        } catch (RuntimeException | Error e) {
            initSequence = -1;
            throw e;
        }
    }

    /**
     * Builds a docs repository over the given tenant directories with the caller's
     * installDashboardApp flag, then shuts it down at once. Nothing is put in the map, so later
     * getter calls for that tenant still build their own set through
     * createTenantReportRepositories, with the flag false.
     */
    public void setupTenantReportRepository(OlapDirectoriesResolved directories, boolean installDashboardApp) {
        OlapLoggers.GENERAL.info("[docs] create repository started [tenant : " + directories.getTenantName() + " ]");

        OlapEngineApplicationContext appContext = engine.getOlapEngineApplicationContext();
        OlapRuntime runtime = engine.getRuntime();

        DorveFenServerConfiguration configuration = engine.getConfiguration();
        OlapReportingComponentConfiguration reportingConfiguration = configuration.getReportingConfiguration();
        OlapReportingLocation reportingLocation = reportingConfiguration != null ? reportingConfiguration.getLocation() : null;
        DorveFenMimeTypesConfiguration mimeTypes = configuration.getMimeTypesConfiguration();
        OlapDashboardAppInfo info = new OlapDashboardAppInfo(engine);

        OlapDocsActualRepository repository = new OlapDocsActualRepository(
                info,
                runtime,
                directories,
                appContext,
                reportingLocation,
                auditManager,
                mimeTypes,
                directories.getDocsRepositoryDirectory(),
                installDashboardApp);

        // Shut down immediately because no reference to this instance is kept, and the manager's
        // shutdownNow never reaches it.
        repository.shutdownNow();

        OlapLoggers.GENERAL.info("[docs] create repository completed [tenant : " + directories.getTenantName() + " ]");
    }

    public OlapDocsAuditManager getAuditManager() {
        return auditManager;
    }

    /**
     * Like the four getters below, this first resolves the tenant's set, which may build it on
     * first use, then reads one member from it.
     */
    public SbiDiscussionManager getDiscussionManager(OlapRuntimeContext context) {
        OlapRepositories repos = getOrCreateRepositories(context);
        return repos.reportRepository.getDiscussionManager();
    }

    public OlapDocsActualRepository getDocsRepository(OlapRuntimeContext context) {
        OlapRepositories repos = getOrCreateRepositories(context);
        return repos.reportRepository;
    }

    public OlapDocsPublicRepository getWebPublicRepository(OlapRuntimeContext context) {
        OlapRepositories repos = getOrCreateRepositories(context);
        return repos.publicRepository;
    }

    public OlapDocsFileSystemRepository getFileSystemRootRepository(OlapRuntimeContext context) {
        OlapRepositories repos = getOrCreateRepositories(context);
        return repos.fsRepository;
    }

    public CompositeTypeRepository getMdxQueryRepository(OlapRuntimeContext context) {
        OlapRepositories repos = getOrCreateRepositories(context);
        return repos.mdxQuery;
    }

    /**
     * Stops only the sets held in the map, meaning the global set and the tenant sets created so
     * far. Entries stay in the map afterwards, so later getters return the stopped repositories.
     */
    public void shutdownNow() {
        for (OlapRepositories repos : repositories.values()) {
            repos.shutdownNow();
        }
    }

    private OlapRepositories getOrCreateRepositories(OlapRuntimeContext context) {
        OlapTenant tenant = context.getTenant();

        // A context without a tenant always maps to the global set, which is never built on this
        // path.
        OlapRepositories repos = tenant != null
                ? getOrCreateTenantRepositories(context, tenant)
                : getOrCreateGlobalRepositories();

        return repos;
    }

    private OlapRepositories getOrCreateTenantRepositories(OlapRuntimeContext context, OlapTenant tenant) {
        // computeIfAbsent runs the factory at most once per tenant name while other callers for
        // that name block. It stores nothing if the factory throws, so the next call retries. The
        // directories and file system come from the context of whichever caller builds the set,
        // and later contexts with the same tenant name reuse it.
        return repositories.computeIfAbsent(tenant.getName(),
                tenantName -> createTenantReportRepositories(tenant, context.getDirectoriesResolved(), context.getRootFileSystem()));
    }

    /**
     * Example: thread A is inside createRootReportRepository (initSequence 0) when thread B asks
     * for the global set. B finds no entry and sleeps in 10 ms steps until A sets 1, then finds
     * the entry. If A fails instead, the flag becomes -1, the second lookup returns null and B
     * throws.
     */
    private OlapRepositories getOrCreateGlobalRepositories() {
        OlapRepositories repos = repositories.get("$IC3_NO_TENANT_KEY$");
        if (repos != null) {
            return repos;
        }

        // -1 means the root repository was never requested or failed, so waiting would never end.
        if (initSequence == -1) {
            throw new RuntimeException("unexpected missing global repositories");
        }

        while (initSequence == 0) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
        }

        // Re-read after waiting; the entry is present only if the flag ended at 1, because the
        // flag is raised after the put.
        repos = repositories.get("$IC3_NO_TENANT_KEY$");
        if (repos != null) {
            return repos;
        }

        // Reached when setup failed while this thread was waiting; the message then shows -1.
        throw new RuntimeException("unexpected missing initialized global repositories [initSequence:" + initSequence + "]");
    }

    /**
     * Builds the same four repositories as createRootReportRepository, but over the tenant's
     * resolved directories and the given file system, with the docs flag false. The result is
     * returned for computeIfAbsent to store rather than put here.
     */
    private OlapRepositories createTenantReportRepositories(OlapTenant tenant,
                                                            OlapDirectoriesResolved directories,
                                                            OlapFileSystem fileSystem) {
        OlapLoggers.GENERAL.info("[docs] create repository started " + OlapTenant.info(tenant));

        OlapEngineApplicationContext appContext = engine.getOlapEngineApplicationContext();
        OlapRuntime runtime = engine.getRuntime();

        DorveFenServerConfiguration configuration = engine.getConfiguration();
        OlapReportingComponentConfiguration reportingConfiguration = configuration.getReportingConfiguration();
        OlapReportingLocation reportingLocation = reportingConfiguration != null ? reportingConfiguration.getLocation() : null;
        DorveFenMimeTypesConfiguration mimeTypes = configuration.getMimeTypesConfiguration();
        OlapDashboardAppInfo info = new OlapDashboardAppInfo(engine);

        OlapDocsActualRepository reportRepository = new OlapDocsActualRepository(
                info,
                runtime,
                directories,
                appContext,
                reportingLocation,
                auditManager,
                mimeTypes,
                directories.getDocsRepositoryDirectory(),
                false);

        File webPubDirectory = directories.getWebPubDirectory();
        // Unlike in the global set, the public repository shares the docs repository's app-info
        // instance, and the file-system repository gets its own.
        OlapDocsPublicRepository publicRepository = new OlapDocsPublicRepository(runtime, info, webPubDirectory, mimeTypes);

        boolean fileSystemVisible = engine.isFileSystemRootVisibleInDocs();
        OlapDashboardAppInfo sharedAppInfo = new OlapDashboardAppInfo(engine);
        OlapDocsFileSystemRepository fsRepository = new OlapDocsFileSystemRepository(sharedAppInfo, fileSystem, fileSystemVisible, mimeTypes);

        CompositeTypeRepository mdxQuery = new CompositeTypeRepository(
                directories.getVfs(),
                directories.getTmpDirectory(),
                directories.getMdxRepositoryDirectory());

        OlapRepositories repos = new OlapRepositories(reportRepository, publicRepository, fsRepository, mdxQuery);

        OlapLoggers.GENERAL.info("[docs] create repository completed " + OlapTenant.info(tenant));

        return repos;
    }
}
