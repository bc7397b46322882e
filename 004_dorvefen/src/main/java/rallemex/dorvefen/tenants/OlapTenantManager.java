/*
 * Keeps the current set of tenant definitions, loaded once from a tenants XML file and later
 * replaceable as a whole. It also builds, repairs or deletes each tenant's home directory tree.
 * Every definition read or write and every home-directory operation runs under globalLOCK, so
 * directory work for different tenants is serialised as well. Each replacement of the definitions
 * bumps a revision number that callers can compare to detect changes. Setup and repair create the
 * same subdirectories in the same order, call the optional homeSetup hook for the docs repository,
 * and finish by seeding webPub through the runtime.
 */
package rallemex.dorvefen.tenants;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.runtime.OlapRuntime;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapTenantManager {
  /**
   * Guards tenantDefinitions and currentRevNumber, and also serialises the setup, repair and
   * delete operations.
   */
  private final Object globalLOCK = new Object();
  private final OlapRuntime runtime;
  private OlapTenantDefinitions tenantDefinitions;
  /**
   * Set to 0 once loading succeeds, and raised by one on each setTenantDefinitions call; after two
   * replacements it reads 2.
   */
  private int currentRevNumber = -1;
  /**
   * When null, the docs repository is created but not seeded during setup and repair.
   */
  @Nullable
  private OlapTenantHomeSetup homeSetup;

  public OlapTenantManager(final OlapRuntime runtime) {
    this(runtime, null);
  }

  /**
   * A null directory gives an empty definition set. Otherwise dorveFenTenants.icc-tenants must
   * parse, or construction fails with a RuntimeException.
   */
  public OlapTenantManager(final OlapRuntime runtime, @Nullable final File tenants) {
    this.runtime = runtime;
    try {
      if (tenants != null) {
        File file = new File(tenants, "dorveFenTenants.icc-tenants");
        // Unmarshalled as UTF-8 XML. An IOException or JAXBException here becomes the
        // RuntimeException below, so no manager is ever built with half-loaded definitions.
        this.tenantDefinitions = (OlapTenantDefinitions) CdXmlUtils.unmarshall("UTF-8", file, OlapTenantDefinitions.class);
      } else {
        this.tenantDefinitions = new OlapTenantDefinitions();
      }
      this.currentRevNumber = 0;
    } catch (IOException | JAXBException ex) {
      throw new RuntimeException("invalid tenants definition", ex);
    }
  }

  /**
   * Replaces or clears the docs repository hook used by later setup and repair calls.
   */
  public void set(@Nullable final OlapTenantHomeSetup homeSetup) {
    this.homeSetup = homeSetup;
  }

  public int getRevisionNumber() {
    synchronized (globalLOCK) {
      return currentRevNumber;
    }
  }

  public List<OlapTenantDefinition> getTenantDefinitions() {
    synchronized (globalLOCK) {
      // The lock covers only fetching the list, not the caller's later use of it.
      return this.tenantDefinitions.getTenantDefinitions();
    }
  }

  public void setTenantDefinitions(final OlapTenantDefinitions definitions) {
    synchronized (globalLOCK) {
      this.tenantDefinitions = definitions;
      currentRevNumber++;
    }
  }

  public List<String> getTenantNamesForUX() {
    synchronized (globalLOCK) {
      return this.tenantDefinitions.getTenantNamesForUX();
    }
  }

  public List<OlapTenantDefinition> getSortedTenantDefinitionsForUX() {
    synchronized (globalLOCK) {
      return this.tenantDefinitions.getSortedTenantDefinitionsForUX();
    }
  }

  @Nullable
  public OlapTenantDefinition getTenantDefinitionByUUID(final String uuid) {
    synchronized (globalLOCK) {
      return tenantDefinitions.getTenantDefinitionByUUID(uuid);
    }
  }

  @Nullable
  public OlapTenantDefinition getTenantDefinitionByName(final String name) {
    synchronized (globalLOCK) {
      return tenantDefinitions.getTenantDefinitionByName(name);
    }
  }

  /**
   * Returns false when the home exists and deleteExisting is false, or when the delete or any
   * mkdir fails. It returns true only after every subdirectory is created and webPub is seeded.
   */
  public boolean setupTenantHomeDirectory(final OlapDirectoriesResolved directories,
                                          final OlapTenantDefinition tenant,
                                          final boolean deleteExisting) throws OlapDirectoriesResolvedNotSuperAdminException {
    synchronized (globalLOCK) {
      // Checked first, before any path is resolved or disk is touched.
      directories.assertRoot();
      final File home = OlapTenantUtils.getHomeDirectory(directories, tenant);
      OlapLoggers.GENERAL.info("[tenant] setup (reset) tenant [" + tenant.getName() + "] home directory [" + deleteExisting + "] : " + home.getAbsolutePath());
      if (home.exists() && !deleteExisting) {
        OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] home directory : nop");
        return false;
      }
      if (home.exists()) {
        OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] delete its home directory.");
        if (!CdVFileSystemUtils.deleteQuietly(home)) {
          OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not delete its home directory.");
          return false;
        }
      }
      // A plain mkdir creates one level only, so the parent of the tenant home must already exist.
      if (!home.mkdir()) {
        OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not create its home directory.");
        return false;
      }
      OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] setup its home directory.");

      final OlapTenant olapTenant = new OlapTenant(tenant.getName(), tenant.getDirectory());
      // Builds directory paths scoped to this tenant from its name and directory, and all
      // subdirectories below come from it.
      final OlapDirectoriesResolved tenantDirectories = directories.create(olapTenant);
      final File backup = tenantDirectories.getBackupDirectory();
      // No existence check is needed because the home is brand new. A failure at any step returns
      // false and leaves the directories made so far in place.
      if (!backup.mkdir()) {
        return false;
      }
      final File builder = tenantDirectories.getBuilderDirectory();
      if (!builder.mkdir()) {
        return false;
      }
      final File cubes = tenantDirectories.getCubesDirectory();
      if (!cubes.mkdir()) {
        return false;
      }
      final File docsRepository = tenantDirectories.getDocsRepositoryDirectory();
      if (!docsRepository.mkdir()) {
        return false;
      }
      if (this.homeSetup != null) {
        // Passes true here, where repair passes its installDashboardApp flag instead.
        this.homeSetup.setupDocsRepository(tenantDirectories, true);
      }
      final File mdxQueries = tenantDirectories.getMdxRepositoryDirectory();
      if (!mdxQueries.mkdir()) {
        return false;
      }
      final File offline = tenantDirectories.getOfflineDirectory();
      if (!offline.mkdir()) {
        return false;
      }
      final File scheduler = tenantDirectories.getSchedulerDirectory();
      if (!scheduler.mkdir()) {
        return false;
      }
      final File webPub = tenantDirectories.getWebPubDirectory();
      if (!webPub.mkdir()) {
        return false;
      }
      // Runs last, so webPub already exists when dorveFen.json is copied into it.
      runtime.setUpWebPubDirectory(webPub);
      return true;
    }
  }

  public boolean repairTenantHomeDirectory(final OlapDirectoriesResolved directories,
                                           final OlapTenantDefinition tenant,
                                           final boolean installDashboardApp) throws OlapDirectoriesResolvedNotSuperAdminException {
    synchronized (globalLOCK) {
      directories.assertRoot();
      final File home = OlapTenantUtils.getHomeDirectory(directories, tenant);
      OlapLoggers.GENERAL.info("[tenant] repair tenant [" + tenant.getName() + "] home directory [" + installDashboardApp + "] : " + home.getAbsolutePath());
      // Repair reuses an existing home and creates only the missing pieces, so existing tenant
      // content is kept.
      if (!home.exists() && !home.mkdir()) {
        OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not create its home directory.");
        return false;
      }
      OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] repair its home directory.");

      final OlapTenant olapTenant = new OlapTenant(tenant.getName(), tenant.getDirectory());
      final OlapDirectoriesResolved tenantDirectories = directories.create(olapTenant);
      final File backup = tenantDirectories.getBackupDirectory();
      if (!backup.exists() && !backup.mkdir()) {
        return false;
      }
      final File builder = tenantDirectories.getBuilderDirectory();
      if (!builder.exists() && !builder.mkdir()) {
        return false;
      }
      final File cubes = tenantDirectories.getCubesDirectory();
      if (!cubes.exists() && !cubes.mkdir()) {
        return false;
      }
      final File docsRepository = tenantDirectories.getDocsRepositoryDirectory();
      if (!docsRepository.exists() && !docsRepository.mkdir()) {
        return false;
      }
      if (this.homeSetup != null) {
        this.homeSetup.setupDocsRepository(tenantDirectories, installDashboardApp);
      }
      final File mdxQueries = tenantDirectories.getMdxRepositoryDirectory();
      if (!mdxQueries.exists() && !mdxQueries.mkdir()) {
        return false;
      }
      final File offline = tenantDirectories.getOfflineDirectory();
      if (!offline.exists() && !offline.mkdir()) {
        return false;
      }
      final File scheduler = tenantDirectories.getSchedulerDirectory();
      if (!scheduler.exists() && !scheduler.mkdir()) {
        return false;
      }
      final File webPub = tenantDirectories.getWebPubDirectory();
      if (!webPub.exists() && !webPub.mkdir()) {
        return false;
      }
      // Because the copy happens only when the file is missing, repair keeps a dorveFen.json that
      // is already in webPub.
      runtime.setUpWebPubDirectory(webPub);
      return true;
    }
  }

  /**
   * Returns true when the home is absent or removed, and false only when deleteQuietly reports a
   * failure. The tenant definitions themselves are not changed.
   */
  public boolean deleteTenantHomeDirectory(final OlapDirectoriesResolved directories,
                                           final OlapTenantDefinition tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
    synchronized (globalLOCK) {
      directories.assertRoot();
      final File home = OlapTenantUtils.getHomeDirectory(directories, tenant);
      OlapLoggers.GENERAL.info("[tenant] delete tenant [" + tenant.getName() + "] home directory : " + home.getAbsolutePath());
      if (home.exists()) {
        OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] delete its home directory.");
        if (!CdVFileSystemUtils.deleteQuietly(home)) {
          OlapLoggers.GENERAL.info("[tenant] tenant [" + tenant.getName() + "] could not delete its home directory.");
          return false;
        }
      }
      return true;
    }
  }
}
