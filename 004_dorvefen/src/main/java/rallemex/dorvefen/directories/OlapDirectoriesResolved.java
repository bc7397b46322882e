/*
 * Holds the resolved File for every server directory, either for the root installation or for a
 * single tenant, together with the virtual file system they live in. The static create copies the
 * files from an OlapDirectories instance and attaches no tenant. The instance create, allowed only
 * on such a root instance, derives a tenant view in which eight per-tenant directories move under
 * the tenant's home while the others stay shared with the root. Each instance builds an
 * engine-directory view in its constructor from its own tmp, cubes, schema data, offline and
 * plugins files.
 */
package rallemex.dorvefen.directories;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.tenants.OlapTenantUtils;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapDirectoriesResolved {

    /**
     * Subdirectory names used under a tenant home by create(OlapTenant); changing one changes
     * every tenant path built from it.
     */
    public static final String CUBES = "cubes";
    public static final String OFFLINE = "offline";
    public static final String BUILDER = "builder";
    public static final String MDX_QUERIES = "mdxQueries";
    public static final String DOCS_REPOSITORY = "docsRepository";
    public static final String SCHEDULER = "scheduler";
    public static final String BACKUP = "backup";
    public static final String WEB_PUB = "webPub";

    private final CdVFileSystem vfs;
    /**
     * Null for the root view; assertRoot, getTenantDirectory and getTenantName branch on it.
     */
    @Nullable
    private final OlapTenant tenant;
    private final File dataDirectory;
    private final File tmpDirectory;
    private final File cubesDirectory;
    private final File auditDirectory;
    private final File schemaDataDirectory;
    private final File offlineDirectory;
    private final File pluginsDirectory;
    private final File builderDirectory;
    private final File mdxRepositoryDirectory;
    private final File oauth2Directory;
    private final File rolesDirectory;
    private final File usersDirectory;
    @Nullable
    private final File tenantsDirectory;
    private final File webPubDirectory;
    private final File docsRepositoryDirectory;
    private final File schedulerDirectory;
    private final File backupDirectory;
    private final File gviServiceDirectory;
    private final File multiTenantDirectory;

    /**
     * Built from this instance's own fields, so in a tenant view it points at the tenant's cubes
     * and offline folders and the shared tmp, schema data and plugins folders.
     */
    private final OlapEngineDirectoriesResolved engineDirectories;

    private OlapDirectoriesResolved(CdVFileSystem vfs
            , @Nullable OlapTenant tenant
            , File dataDirectory
            , File tmpDirectory
            , File cubesDirectory
            , File auditDirectory
            , File schemaDataDirectory
            , File offlineDirectory
            , File pluginsDirectory
            , File builderDirectory
            , File mdxRepositoryDirectory
            , File oauth2Directory
            , File rolesDirectory
            , File usersDirectory
            , @Nullable File tenantsDirectory
            , File webPubDirectory
            , File docsRepositoryDirectory
            , File schedulerDirectory
            , File backupDirectory
            , File gviServiceDirectory
            , @Nullable File multiTenantDirectory) {
        this.vfs = vfs;
        this.tenant = tenant;
        this.dataDirectory = dataDirectory;
        this.tmpDirectory = tmpDirectory;
        this.cubesDirectory = cubesDirectory;
        this.auditDirectory = auditDirectory;
        this.schemaDataDirectory = schemaDataDirectory;
        this.offlineDirectory = offlineDirectory;
        this.pluginsDirectory = pluginsDirectory;
        this.builderDirectory = builderDirectory;
        this.mdxRepositoryDirectory = mdxRepositoryDirectory;
        this.oauth2Directory = oauth2Directory;
        this.rolesDirectory = rolesDirectory;
        this.usersDirectory = usersDirectory;
        this.tenantsDirectory = tenantsDirectory;
        this.webPubDirectory = webPubDirectory;
        this.docsRepositoryDirectory = docsRepositoryDirectory;
        this.schedulerDirectory = schedulerDirectory;
        this.backupDirectory = backupDirectory;
        this.gviServiceDirectory = gviServiceDirectory;
        this.multiTenantDirectory = multiTenantDirectory;

        this.engineDirectories = new OlapEngineDirectoriesResolved(vfs
                , tmpDirectory
                , cubesDirectory
                , schemaDataDirectory
                , offlineDirectory
                , pluginsDirectory);
    }

    /**
     * Produces the root view: the tenant is null, so assertRoot passes and create(OlapTenant) may
     * be called on the result.
     */
    public static OlapDirectoriesResolved create(OlapDirectories directories) {
        return new OlapDirectoriesResolved(directories.getVfs()
                , null
                , directories.getDataDirectory__()
                , directories.getTmpDirectory__()
                , directories.getCubesDirectory__()
                , directories.getAuditDirectory__()
                , directories.getSchemaDataDirectory__()
                , directories.getOfflineDirectory__()
                , directories.getPluginsDirectory__()
                , directories.getBuilderDirectory__()
                , directories.getMdxRepositoryDirectory__()
                , directories.getOAuth2Directory__()
                , directories.getRolesDirectory__()
                , directories.getUsersDirectory__()
                , directories.getTenantsDirectory__()
                , directories.getWebPubDirectory__()
                , directories.getDocsRepositoryDirectory__()
                , directories.getSchedulerDirectory__()
                , directories.getBackupDirectory__()
                , directories.getGviServiceDirectory__()
                , directories.getMultiTenantDirectory__());
    }

    /**
     * Fails on a tenant view, so tenant views cannot be derived from one another. With home /h/t1,
     * cubes becomes /h/t1/cubes, offline /h/t1/offline and so on for the eight names. Data, tmp,
     * audit, schema data, plugins, oauth2, roles, users, tenants, gvi service and multi-tenant
     * keep the root files.
     */
    public OlapDirectoriesResolved create(OlapTenant tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
        assertRoot();

        // The home is derived from this root view and the tenant; every per-tenant path below is a
        // child of it.
        var home = OlapTenantUtils.getHomeDirectory(this, tenant);

        var tCubes = new File(home, CUBES);
        var tOffline = new File(home, OFFLINE);
        var tBuilder = new File(home, BUILDER);
        var tMdxQueries = new File(home, MDX_QUERIES);
        var tDocsRepository = new File(home, DOCS_REPOSITORY);
        var tWebPub = new File(home, WEB_PUB);
        var tScheduler = new File(home, SCHEDULER);
        var tBackup = new File(home, BACKUP);

        return new OlapDirectoriesResolved(vfs
                , tenant
                , dataDirectory
                , tmpDirectory
                , tCubes
                , auditDirectory
                , schemaDataDirectory
                , tOffline
                , pluginsDirectory
                , tBuilder
                , tMdxQueries
                , oauth2Directory
                , rolesDirectory
                , usersDirectory
                , tenantsDirectory
                , tWebPub
                , tDocsRepository
                , tScheduler
                , tBackup
                , gviServiceDirectory
                , multiTenantDirectory);
    }

    public CdVFileSystem getVfs() {
        return vfs;
    }

    @Nullable
    public OlapTenant getTenant() {
        return tenant;
    }

    @Nullable
    public String getTenantDirectory() {
        // Null for the root view, otherwise the tenant's own directory value.
        return tenant != null ? tenant.getDirectory() : null;
    }

    /**
     * Never null: the root view reports the fixed label "<root>" instead of a tenant name.
     */
    public String getTenantName() {
        return tenant != null ? tenant.getName() : "<root>";
    }

    public File getDataDirectory() {
        return dataDirectory;
    }

    public File getTmpDirectory() {
        return tmpDirectory;
    }

    public File getCubesDirectory() {
        return cubesDirectory;
    }

    public File getAuditDirectory() {
        return auditDirectory;
    }

    public File getSchemaDataDirectory() {
        return schemaDataDirectory;
    }

    public File getOfflineDirectory() {
        return offlineDirectory;
    }

    public File getPluginsDirectory() {
        return pluginsDirectory;
    }

    public File getBuilderDirectory() {
        return builderDirectory;
    }

    public File getMdxRepositoryDirectory() {
        return mdxRepositoryDirectory;
    }

    public File getRolesDirectory() {
        return rolesDirectory;
    }

    public File getOAuth2Directory() {
        return oauth2Directory;
    }

    public File getUsersDirectory() {
        return usersDirectory;
    }

    @Nullable
    public File getTenantsDirectory() {
        return tenantsDirectory;
    }

    public File getWebPubDirectory() {
        return webPubDirectory;
    }

    public File getDocsRepositoryDirectory() {
        return docsRepositoryDirectory;
    }

    public File getSchedulerDirectory() {
        return schedulerDirectory;
    }

    public File getBackupDirectory() {
        return backupDirectory;
    }

    public File getGviServiceDirectory() {
        return gviServiceDirectory;
    }

    @Nullable
    public File getMultiTenantDirectory() {
        return multiTenantDirectory;
    }

    /**
     * Returns the same object on every call; it is never rebuilt after construction.
     */
    public OlapEngineDirectoriesResolved asEngineDirectories() {
        return engineDirectories;
    }

    /**
     * Guards operations only the root view may run; the exception message carries the offending
     * tenant's name.
     */
    public void assertRoot() throws OlapDirectoriesResolvedNotSuperAdminException {
        if (tenant != null) {
            throw new OlapDirectoriesResolvedNotSuperAdminException(
                    "internal error: inconsistent directories setup [tenant:"
                            + tenant.getName()
                            + "] : the operation requires a super admin");
        }
    }
}
