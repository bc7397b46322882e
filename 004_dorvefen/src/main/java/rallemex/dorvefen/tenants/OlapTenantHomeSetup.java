package rallemex.dorvefen.tenants;

import rallemex.dorvefen.directories.OlapDirectoriesResolved;

/**
 * Fills the docs repository of a new (or repaired) tenant home.
 */
public interface OlapTenantHomeSetup {

  /**
   * The directories arrive already resolved for the tenant; the flag only says whether the
   * dashboard app is installed along with the docs.
   */
  void setupDocsRepository(OlapDirectoriesResolved tenantDirectories, boolean installDashboardApp);
}
