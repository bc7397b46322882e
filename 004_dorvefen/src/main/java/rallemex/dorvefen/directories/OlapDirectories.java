/*
 * Gathers the directories an OLAP server instance needs from a directory configuration, checks
 * each one, and keeps them as an immutable set of File handles. The only way to build one is the
 * static create method. It validates the configuration, resolves each entry to a File and passes
 * it to CdVFileSystem.assertDirectory, then records each entry's full name and absolute path in a
 * Properties table. The tenants and multi-tenant directories are resolved only when multi-tenancy
 * is requested. Getters return the stored Files, and asOlapEngineDirectories hands a subset to the
 * engine.
 */
package rallemex.dorvefen.directories;

import rallemex.common.exception.CdException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.directories.impl.OlapMultiTenantDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapTenantsDirectoryConfiguration;
import rallemex.dorvefen.runtime.OlapRuntime;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class OlapDirectories implements Serializable {
    private static final long serialVersionUID = 8417754998222279486L;

    /**
     * Maps each configured entry's getFullName() to its absolute path; it is filled only in create
     * and is not changed after construction.
     */
    private final Properties props;

    private final CdVFileSystem vfs;
    private final File dataDirectory;
    private final File tmpDirectory;
    private final File cubesDirectory;
    private final File auditDirectory;
    private final File schemaDataDirectory;

    private final File offlineDirectory;
    /**
     * Taken from the runtime's install plugins directory rather than from the configuration, so
     * create never checks it and never adds it to props.
     */
    private final File pluginsDirectory;

    private final File builderDirectory;
    private final File mdxRepositoryDirectory;

    private final File oauth2Directory;
    private final File rolesDirectory;
    private final File usersDirectory;

    /**
     * Stays null unless create was called with withMultiTenant set.
     */
    @Nullable
    private final File tenantsDirectory;

    private final File webPubDirectory;
    private final File docsRepositoryDirectory;
    private final File schedulerDirectory;
    private final File backupDirectory;

    private final File gviServiceDirectory;

    /**
     * Set or left null together with tenantsDirectory; when withMultiTenant is set, create has
     * either resolved both or thrown.
     */
    @Nullable
    private final File multiTenantDirectory;

    /**
     * Private so that every instance comes through create, which runs validation and the directory
     * checks before any field is set.
     */
    private OlapDirectories(Properties props, CdVFileSystem vfs, File dataDirectory, File tmpDirectory,
                            File cubesDirectory, File auditDirectory, File schemaDataDirectory, File offlineDirectory,
                            File pluginsDirectory, File builderDirectory, File mdxRepositoryDirectory,
                            File oauth2Directory, File rolesDirectory,
                            File usersDirectory, @Nullable File tenantsDirectory, File webPubDirectory,
                            File docsRepositoryDirectory, File schedulerDirectory, File backupDirectory,
                            File gviServiceDirectory, @Nullable File multiTenantDirectory) {
        this.props = props;
        this.vfs = vfs;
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
    }

    public static OlapDirectories create(OlapRuntime runtime, boolean withMultiTenant,
                                         OlapDirectoriesConfiguration directories) throws CdException {
        // Runs the configuration's own validation with the runtime and the multi-tenant flag
        // before any entry is resolved; if it throws, no directory is checked.
        directories.validate(runtime, withMultiTenant);

        File dataDirectory = directories.getDataDirectory().asFile();
        // Each entry is resolved to a File and checked in this order with a short label; if a
        // check throws, create stops there and later entries are not checked.
        CdVFileSystem.assertDirectory("data", dataDirectory);

        File tmpDirectory = directories.getTmpDirectory().asFile();
        CdVFileSystem.assertDirectory("tmp", tmpDirectory);

        File cubesDirectory = directories.getCubesDirectory().asFile();
        CdVFileSystem.assertDirectory("cubes", cubesDirectory);

        File auditDirectory = directories.getAuditDirectory().asFile();
        CdVFileSystem.assertDirectory("audit", auditDirectory);

        File schemaDataDirectory = directories.getSchemaDataDirectory().asFile();
        CdVFileSystem.assertDirectory("schemaData", schemaDataDirectory);

        File offlineDirectory = directories.getOfflineDirectory().asFile();
        CdVFileSystem.assertDirectory("offline", offlineDirectory);

        // Comes from the runtime and gets no assertDirectory call, unlike the configured entries
        // around it.
        File pluginsDirectory = runtime.getInstallPluginsDirectory();

        File builderDirectory = directories.getBuilderDirectory().asFile();
        CdVFileSystem.assertDirectory("builder", builderDirectory);

        // The getter is named for MDX queries, but the File is stored in the field and getter
        // named mdxRepositoryDirectory.
        File mdxQueryDirectory = directories.getMdxQueriesDirectory().asFile();
        CdVFileSystem.assertDirectory("mdxQueries", mdxQueryDirectory);

        File oauth2Directory = directories.getOAuth2Directory().asFile();
        CdVFileSystem.assertDirectory("oauth2", oauth2Directory);

        File rolesDirectory = directories.getRolesDirectory().asFile();
        CdVFileSystem.assertDirectory("roles", rolesDirectory);

        File usersDirectory = directories.getUsersDirectory().asFile();
        CdVFileSystem.assertDirectory("users", usersDirectory);

        File webPubDirectory = directories.getWebPubDirectory().asFile();
        // The check label here is "report", while the field and getter use the webPub name.
        CdVFileSystem.assertDirectory("report", webPubDirectory);

        File docsRepositoryDirectory = directories.getDocsRepositoryDirectory().asFile();
        CdVFileSystem.assertDirectory("docsRepository", docsRepositoryDirectory);

        File schedulerDirectory = directories.getSchedulerDirectory().asFile();
        CdVFileSystem.assertDirectory("scheduler", schedulerDirectory);

        File backupDirectory = directories.getBackupDirectory().asFile();
        CdVFileSystem.assertDirectory("backup", backupDirectory);

        File gviServiceDirectory = directories.getGviServiceDirectory().asFile();
        CdVFileSystem.assertDirectory("gviService", gviServiceDirectory);

        File tenantsDirectory = null;
        File multiTenantDirectory = null;

        // Both multi-tenant entries are required once the flag is set. A missing one raises
        // RuntimeException instead of CdException, so a caller that catches only CdException will
        // not catch it.
        if (withMultiTenant) {
            OlapTenantsDirectoryConfiguration tenantsDirectoryConfig = directories.getTenantsDirectory();
            if (tenantsDirectoryConfig == null) {
                throw new RuntimeException("dorveFen.xml: missing <tenantsDirectory> property.");
            }

            tenantsDirectory = tenantsDirectoryConfig.asFile();
            CdVFileSystem.assertDirectory("tenants", tenantsDirectory);

            OlapMultiTenantDirectoryConfiguration multiTenantDirectoryConfig = directories.getMultiTenantDirectory();
            if (multiTenantDirectoryConfig == null) {
                throw new RuntimeException("dorveFen.xml: missing <multiTenantDirectory> property.");
            }

            multiTenantDirectory = multiTenantDirectoryConfig.asFile();
            CdVFileSystem.assertDirectory("multiTenant", multiTenantDirectory);
        }

        // Keys come from each configuration entry's getFullName(), and values are absolute paths.
        // Plugins are never added, so this table and the getters do not hold the same set.
        Properties props = new Properties();

        props.put(directories.getDataDirectory().getFullName(), dataDirectory.getAbsolutePath());
        props.put(directories.getTmpDirectory().getFullName(), tmpDirectory.getAbsolutePath());
        props.put(directories.getCubesDirectory().getFullName(), cubesDirectory.getAbsolutePath());
        props.put(directories.getAuditDirectory().getFullName(), auditDirectory.getAbsolutePath());
        props.put(directories.getSchemaDataDirectory().getFullName(), schemaDataDirectory.getAbsolutePath());
        props.put(directories.getOfflineDirectory().getFullName(), offlineDirectory.getAbsolutePath());
        props.put(directories.getBuilderDirectory().getFullName(), builderDirectory.getAbsolutePath());
        props.put(directories.getMdxQueriesDirectory().getFullName(), mdxQueryDirectory.getAbsolutePath());
        props.put(directories.getOAuth2Directory().getFullName(), oauth2Directory.getAbsolutePath());
        props.put(directories.getRolesDirectory().getFullName(), rolesDirectory.getAbsolutePath());
        props.put(directories.getUsersDirectory().getFullName(), usersDirectory.getAbsolutePath());
        props.put(directories.getWebPubDirectory().getFullName(), webPubDirectory.getAbsolutePath());
        props.put(directories.getDocsRepositoryDirectory().getFullName(), docsRepositoryDirectory.getAbsolutePath());
        props.put(directories.getSchedulerDirectory().getFullName(), schedulerDirectory.getAbsolutePath());
        props.put(directories.getBackupDirectory().getFullName(), backupDirectory.getAbsolutePath());
        props.put(directories.getGviServiceDirectory().getFullName(), gviServiceDirectory.getAbsolutePath());

        // Non-null here only when the withMultiTenant branch ran, so tenantsDirectory is also
        // non-null and getTenantsDirectory() was already checked there.
        if (multiTenantDirectory != null) {
            props.put(directories.getTenantsDirectory().getFullName(), tenantsDirectory.getAbsolutePath());
            props.put(directories.getMultiTenantDirectory().getFullName(), multiTenantDirectory.getAbsolutePath());
        }

        // Every directory argument is a File, so swapping two of them still compiles. The order
        // must follow the constructor's parameter list exactly, with mdxQueryDirectory in the
        // mdxRepositoryDirectory slot.
        return new OlapDirectories(props, runtime.getVfs(), dataDirectory, tmpDirectory, cubesDirectory,
                auditDirectory, schemaDataDirectory, offlineDirectory, pluginsDirectory,
                builderDirectory, mdxQueryDirectory, oauth2Directory, rolesDirectory, usersDirectory, tenantsDirectory,
                webPubDirectory, docsRepositoryDirectory, schedulerDirectory, backupDirectory, gviServiceDirectory,
                multiTenantDirectory);
    }

    /**
     * Returns the stored Properties object itself, not a copy, so anything a caller puts into it
     * shows up for every later caller.
     */
    public Properties asSystemProperties() {
        return props;
    }

    /**
     * Is the runtime's file system, captured when create ran.
     */
    public CdVFileSystem getVfs() {
        return vfs;
    }

    /**
     * The directory getters return the Files that create resolved and checked; nothing is checked
     * again on access.
     */
    public File getDataDirectory__() {
        return dataDirectory;
    }

    public File getTmpDirectory__() {
        return tmpDirectory;
    }

    /**
     * Unlike the other getters here, this returns a directory that create never passed to
     * assertDirectory.
     */
    public File getPluginsDirectory__() {
        return pluginsDirectory;
    }

    public File getCubesDirectory__() {
        return cubesDirectory;
    }

    public File getAuditDirectory__() {
        return auditDirectory;
    }

    public File getSchemaDataDirectory__() {
        return schemaDataDirectory;
    }

    public File getOfflineDirectory__() {
        return offlineDirectory;
    }

    public File getBuilderDirectory__() {
        return builderDirectory;
    }

    /**
     * Holds the directory read from the configuration's MDX queries entry.
     */
    public File getMdxRepositoryDirectory__() {
        return mdxRepositoryDirectory;
    }

    public File getOAuth2Directory__() {
        return oauth2Directory;
    }

    public File getRolesDirectory__() {
        return rolesDirectory;
    }

    public File getUsersDirectory__() {
        return usersDirectory;
    }

    /**
     * Null when the instance was created without multi-tenancy, so callers must handle the null
     * case.
     */
    @Nullable
    public File getTenantsDirectory__() {
        return tenantsDirectory;
    }

    public File getWebPubDirectory__() {
        return webPubDirectory;
    }

    public File getDocsRepositoryDirectory__() {
        return docsRepositoryDirectory;
    }

    public File getSchedulerDirectory__() {
        return schedulerDirectory;
    }

    public File getBackupDirectory__() {
        return backupDirectory;
    }

    public File getGviServiceDirectory__() {
        return gviServiceDirectory;
    }

    /**
     * Null exactly when getTenantsDirectory__ is null, because create sets or leaves both
     * together.
     */
    @Nullable
    public File getMultiTenantDirectory__() {
        return multiTenantDirectory;
    }

    /**
     * Builds a new OlapEngineDirectories on every call from five of the stored directories (tmp,
     * cubes, schema data, offline and plugins), passed in that order.
     */
    public OlapEngineDirectories asOlapEngineDirectories() {
        return new OlapEngineDirectories(tmpDirectory, cubesDirectory, schemaDataDirectory, offlineDirectory,
                pluginsDirectory);
    }
}
