/*
 * Binds the directories XML element to one configuration object per server directory, then
 * validates those objects and publishes each resolved absolute path as a system property. validate
 * first calls onPreValidation. When the runtime supplies a data directory, that step replaces
 * every entry it covers with a subdirectory of that path through overrideForDevelopment, and it
 * reports that the layout was overridden. Each entry then goes through doValidate in a fixed
 * order, and audit and oauth2 fall back to subdirectories of the validated data directory when
 * absent. The tenants and multi-tenant entries are checked only when the caller asks for
 * multi-tenant mode, and the getters return the bound or replaced objects, with defaults and
 * overrides in place only after validate.
 */
package rallemex.dorvefen.directories;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.directories.impl.OlapAuditDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapBackupDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapBuilderDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapCubesDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapDataDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapDocsRepositoryDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapGviServiceDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapMdxQueriesDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapMultiTenantDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapOAuth2DirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapOfflineDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapPluginsDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapRepositoryDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapRolesDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapSchedulerDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapSchemaDataDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapTenantsDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapTmpDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapUsersDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapWebPubDirectoryConfiguration;
import rallemex.dorvefen.runtime.OlapRuntime;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * JAXB fills each field below from the child element with the same name and leaves it null when
 * that element is absent; doValidate turns such a null into a COMPONENT_IS_MISSING error, except
 * for audit and oauth2, which get defaults first, and the tenants entries, which are checked only
 * in multi-tenant mode.
 */
@XmlRootElement(name = "directories")
public class OlapDirectoriesConfiguration {

    /*
     *
     * Directories
     *
     * */

    @XmlElement(name = "dataDirectory", required = true)
    private OlapDataDirectoryConfiguration dataDirectory;

    /**
     * The temporary directory
     */
    @XmlElement(name = "tmpDirectory", required = true)
    private OlapTmpDirectoryConfiguration tmpDirectory;

    @XmlElement(name = "pluginsDirectory", required = false)
    private OlapPluginsDirectoryConfiguration _pluginsDirectory;
    /**
     * The cubes directory
     */
    @XmlElement(name = "cubesDirectory", required = true)
    private OlapCubesDirectoryConfiguration cubesDirectory;

    /**
     * The audit directory
     */
    @XmlElement(name = "auditDirectory", required = false)
    private OlapAuditDirectoryConfiguration auditDirectory;

    /**
     * the schema data directory
     */
    @XmlElement(name = "schemaDataDirectory", required = true)
    private OlapSchemaDataDirectoryConfiguration schemaDataDirectory;

    @XmlElement(name = "offlineDirectory", required = true)
    private OlapOfflineDirectoryConfiguration offlineDirectory;

    @XmlElement(name = "builderDirectory", required = true)
    private OlapBuilderDirectoryConfiguration builderDirectory;

    @XmlElement(name = "mdxQueriesDirectory", required = true)
    private OlapMdxQueriesDirectoryConfiguration mdxQueriesDirectory;

    /**
     * The oauth2 directory
     */
    @XmlElement(name = "oauth2Directory", required = false)
    private OlapOAuth2DirectoryConfiguration oauth2Directory;

    @XmlElement(name = "rolesDirectory", required = true)
    private OlapRolesDirectoryConfiguration rolesDirectory;

    @XmlElement(name = "usersDirectory", required = true)
    private OlapUsersDirectoryConfiguration usersDirectory;

    /**
     * Optional in XML; whether it is present also decides whether the development override gives
     * tenants a path or leaves it null, and it is validated only when validate runs with
     * withMultiTenant set.
     */
    @XmlElement(name = "tenantsDirectory", required = false)
    @Nullable
    private OlapTenantsDirectoryConfiguration tenantsDirectory;

    @XmlElement(name = "webPubDirectory", required = true)
    private OlapWebPubDirectoryConfiguration webPubDirectory;

    @XmlElement(name = "repositoryDirectory", required = false)
    @Nullable
    private OlapRepositoryDirectoryConfiguration repositoryDirectory;

    @XmlElement(name = "docsRepositoryDirectory", required = true)
    private OlapDocsRepositoryDirectoryConfiguration docsRepositoryDirectory;

    /*
     * scheduler directory
     *
     * */
    @XmlElement(name = "schedulerDirectory", required = true)
    private OlapSchedulerDirectoryConfiguration schedulerDirectory;

    @XmlElement(name = "backupDirectory", required = true)
    private OlapBackupDirectoryConfiguration backupDirectory;

    @XmlElement(name = "gviServiceDirectory", required = true)
    private OlapGviServiceDirectoryConfiguration gviServiceDirectory;

    /**
     * When present, the development override maps this entry to a subdirectory named
     * "tenantsData", not one named after its tag, and like tenants it is validated only in
     * multi-tenant mode.
     */
    @XmlElement(name = "multiTenantDirectory", required = false)
    @Nullable
    private OlapMultiTenantDirectoryConfiguration multiTenantDirectory;

    /**
     * Not bound from XML; set by the first onPreValidation call so the development override is
     * applied at most once to this instance, however often validate is called.
     */
    @XmlTransient
    private boolean preValidated;

    /**
     * Validates each directory and publishes its absolute path as the system property
     * "dorveFen.directories.<tag>". Order matters: dataDirectory must be validated before the audit
     * and oauth2 defaults, because asFile() throws until validate() has run.
     */
    public void validate(OlapRuntime runtime, boolean withMultiTenant) throws OlapConfigurationException {
        // The runtime's virtual file system goes to every directory's validate, which uses it to
        // create a directory that does not exist yet and learn whether it did.
        var vfs = runtime.getVfs();
        // True only when this call applied the development override; each directory then counts an
        // existing but empty folder as freshly created.
        var overridden = onPreValidation(runtime);

        doValidate(vfs, overridden, "dataDirectory", dataDirectory);
        doValidate(vfs, overridden, "tmpDirectory", tmpDirectory);
        doValidate(vfs, overridden, "cubesDirectory", cubesDirectory);
        // A missing audit element defaults to an "audit" subdirectory of the already validated
        // data directory, e.g. data at /srv/d gives /srv/d/audit; under the development override
        // this branch is skipped because the override has set audit already.
        if (auditDirectory == null) {
            var auditFile = new File(dataDirectory.asFile(), "audit");
            var auditPath = auditFile.getAbsolutePath();
            auditDirectory = new OlapAuditDirectoryConfiguration(auditPath);
        }
        doValidate(vfs, overridden, "auditDirectory", auditDirectory);
        doValidate(vfs, overridden, "schemaDataDirectory", schemaDataDirectory);
        doValidate(vfs, overridden, "offlineDirectory", offlineDirectory);
        doValidate(vfs, overridden, "builderDirectory", builderDirectory);
        doValidate(vfs, overridden, "mdxQueriesDirectory", mdxQueriesDirectory);
        // oauth2 directory
        if (oauth2Directory == null) {
            var oauth2File = new File(dataDirectory.asFile(), "oauth2");
            var oauth2Path = oauth2File.getAbsolutePath();
            oauth2Directory = new OlapOAuth2DirectoryConfiguration(oauth2Path);
        }
        doValidate(vfs, overridden, "oauth2Directory", oauth2Directory);
        // The remaining required entries are validated the same way; the first one left null by
        // the XML stops validation with COMPONENT_IS_MISSING naming its tag, while the entries
        // before it have already set their system properties and created their folders.
        doValidate(vfs
                , overridden
                , "rolesDirectory"
                , rolesDirectory
        );
        doValidate(vfs
                , overridden
                , "usersDirectory"
                , usersDirectory
        );
        doValidate(vfs
                , overridden
                , "webPubDirectory"
                , webPubDirectory
        );
        doValidate(vfs
                , overridden
                , "docsRepositoryDirectory"
                , docsRepositoryDirectory
        );
        doValidate(vfs
                , overridden
                , "schedulerDirectory"
                , schedulerDirectory
        );
        doValidate(vfs
                , overridden
                , "backupDirectory"
                , backupDirectory
        );
        doValidate(vfs
                , overridden
                , "gviServiceDirectory"
                , gviServiceDirectory
        );
        // Tenants and multi-tenant are optional in XML, but once multi-tenant mode is requested a
        // null one fails here exactly like a missing required entry.
        if (withMultiTenant) {
            doValidate(vfs
                    , overridden
                    , "tenantsDirectory"
                    , tenantsDirectory
            );
            doValidate(vfs
                    , overridden
                    , "multiTenantDirectory"
                    , multiTenantDirectory
            );
        }
    }

    /**
     * Checking for null first reports a missing element by its XML tag instead of failing later on
     * a null reference. After the directory validates itself its file is known, so the absolute
     * path is published, e.g. tag cubesDirectory gives the property
     * dorveFen.directories.cubesDirectory=/srv/d/cubes. The property key is built from the tag
     * passed in, not from the directory's own getName.
     */
    private void doValidate(CdVFileSystem vfs
            , boolean overridden
            , String xmlTagName
            , OlapDirectoryConfiguration directory) throws OlapConfigurationException {
        if (directory == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, xmlTagName);
        }

        // Must run before asFile below, because asFile throws until this call has set the resolved
        // file.
        directory.validate(vfs, overridden);

        var file = directory.asFile();
        var path = file.getAbsolutePath();
        var props = System.getProperties();

        props.setProperty("dorveFen.directories." + xmlTagName, path);
    }

    /**
     * Later calls return false at once, so only the first validate on an instance sees overridden
     * as true. Without a runtime data directory the XML values stand and the result is false.
     */
    private boolean onPreValidation(OlapRuntime runtime) throws OlapConfigurationException {
        if (preValidated) {
            return false;
        }

        var dataDirectory = runtime.getDataDirectory();

        // Every covered directory becomes a fixed subdirectory of the runtime data path, e.g.
        // /srv/d gives /srv/d/tmp, /srv/d/cubes and /srv/d/webPub. Tenants and multi-tenant get
        // paths only when the XML declared them; the null checks read the bound fields before they
        // are replaced.
        if (dataDirectory != null) {
            overrideForDevelopment(dataDirectory
                    , dataDirectory + "/tmp"
                    , dataDirectory + "/cubes"
                    , dataDirectory + "/audit"
                    , dataDirectory + "/schemaData"
                    , dataDirectory + "/offline"
                    , dataDirectory + "/builder"
                    , dataDirectory + "/mdxQueries"
                    , dataDirectory + "/oauth2"
                    , dataDirectory + "/roles"
                    , dataDirectory + "/users"
                    , tenantsDirectory != null ? dataDirectory + "/tenants" : null
                    , dataDirectory + "/webPub"
                    , dataDirectory + "/docsRepository"
                    , dataDirectory + "/scheduler"
                    , dataDirectory + "/backup"
                    , dataDirectory + "/gviService"
                    , multiTenantDirectory != null ? dataDirectory + "/tenantsData" : null
            );
        }

        // Marked even when no override happened, so the runtime's data directory is consulted only
        // on the first call.
        preValidated = true;

        return dataDirectory != null;
    }

    /**
     * Replaces each directory object it is given a path for with a new one built from that path,
     * discarding what the XML held; a null tenants or multi-tenant path clears that entry, so a
     * later multi-tenant validate fails on it.
     */
    private void overrideForDevelopment(String dataDirectory
            , String tmpDirectory
            , String cubesDirectory
            , String auditDirectory
            , String schemaDataDirectory
            , String offlineDirectory
            , String builderDirectory
            , String mdxQueriesDirectory
            , String oauth2Directory
            , String rolesDirectory
            , String usersDirectory
            , @Nullable String tenantsDirectory
            , String webPubDirectory
            , String docsRepositoryDirectory
            , String schedulerDirectory
            , String backupDirectory
            , String gviServiceDirectory
            , @Nullable String multiTenantDirectory) {
        this.dataDirectory = new OlapDataDirectoryConfiguration(dataDirectory);
        this.tmpDirectory = new OlapTmpDirectoryConfiguration(tmpDirectory);
        this.cubesDirectory = new OlapCubesDirectoryConfiguration(cubesDirectory);
        this.auditDirectory = new OlapAuditDirectoryConfiguration(auditDirectory);
        this.schemaDataDirectory = new OlapSchemaDataDirectoryConfiguration(schemaDataDirectory);
        this.offlineDirectory = new OlapOfflineDirectoryConfiguration(offlineDirectory);
        this.builderDirectory = new OlapBuilderDirectoryConfiguration(builderDirectory);
        this.mdxQueriesDirectory = new OlapMdxQueriesDirectoryConfiguration(mdxQueriesDirectory);
        this.oauth2Directory = new OlapOAuth2DirectoryConfiguration(oauth2Directory);
        this.rolesDirectory = new OlapRolesDirectoryConfiguration(rolesDirectory);
        this.usersDirectory = new OlapUsersDirectoryConfiguration(usersDirectory);
        this.tenantsDirectory = tenantsDirectory != null ? new OlapTenantsDirectoryConfiguration(tenantsDirectory) : null;
        this.webPubDirectory = new OlapWebPubDirectoryConfiguration(webPubDirectory);
        this.docsRepositoryDirectory = new OlapDocsRepositoryDirectoryConfiguration(docsRepositoryDirectory);
        this.schedulerDirectory = new OlapSchedulerDirectoryConfiguration(schedulerDirectory);
        this.backupDirectory = new OlapBackupDirectoryConfiguration(backupDirectory);
        this.gviServiceDirectory = new OlapGviServiceDirectoryConfiguration(gviServiceDirectory);
        this.multiTenantDirectory = multiTenantDirectory != null
                ? new OlapMultiTenantDirectoryConfiguration(multiTenantDirectory)
                : null;
    }

    public OlapDataDirectoryConfiguration getDataDirectory() {
        return dataDirectory;
    }

    public OlapTmpDirectoryConfiguration getTmpDirectory() {
        return tmpDirectory;
    }

    public OlapCubesDirectoryConfiguration getCubesDirectory() {
        return cubesDirectory;
    }

    /**
     * Null before validate when the XML has no audit element; after validate it holds the
     * data-directory default.
     */
    public OlapAuditDirectoryConfiguration getAuditDirectory() {
        return auditDirectory;
    }

    public OlapSchemaDataDirectoryConfiguration getSchemaDataDirectory() {
        return schemaDataDirectory;
    }

    public OlapOfflineDirectoryConfiguration getOfflineDirectory() {
        return offlineDirectory;
    }

    public OlapBuilderDirectoryConfiguration getBuilderDirectory() {
        return builderDirectory;
    }

    public OlapMdxQueriesDirectoryConfiguration getMdxQueriesDirectory() {
        return mdxQueriesDirectory;
    }

    /**
     * Null before validate when the XML has no oauth2 element; after validate it holds the
     * data-directory default.
     */
    public OlapOAuth2DirectoryConfiguration getOAuth2Directory() {
        return oauth2Directory;
    }

    public OlapRolesDirectoryConfiguration getRolesDirectory() {
        return rolesDirectory;
    }

    public OlapUsersDirectoryConfiguration getUsersDirectory() {
        return usersDirectory;
    }

    /**
     * Null when the XML has no tenants element; validate never supplies a default for it.
     */
    @Nullable
    public OlapTenantsDirectoryConfiguration getTenantsDirectory() {
        return tenantsDirectory;
    }

    public OlapWebPubDirectoryConfiguration getWebPubDirectory() {
        return webPubDirectory;
    }

    public OlapDocsRepositoryDirectoryConfiguration getDocsRepositoryDirectory() {
        return docsRepositoryDirectory;
    }

    public OlapSchedulerDirectoryConfiguration getSchedulerDirectory() {
        return schedulerDirectory;
    }

    public OlapBackupDirectoryConfiguration getBackupDirectory() {
        return backupDirectory;
    }

    public OlapGviServiceDirectoryConfiguration getGviServiceDirectory() {
        return gviServiceDirectory;
    }

    @Nullable
    public OlapMultiTenantDirectoryConfiguration getMultiTenantDirectory() {
        return multiTenantDirectory;
    }
}
