package rallemex.dorvefen.embedded;

import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.tenants.OlapTenantHomeSetup;

/**
 * Fills the docs repository of a tenant home when the tenant manager creates or repairs it.
 */
public class DorveFenTenantHomeSetup implements OlapTenantHomeSetup {

	private final DorveFenServerApplicationContext applicationContext;

	public DorveFenTenantHomeSetup(DorveFenServerApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Delegates to the repository manager of the application context; installDashboardApp is
	 * passed through unchanged, so the choice stays with the caller.
	 */
	@Override
	public void setupDocsRepository(OlapDirectoriesResolved tenantDirectories, boolean installDashboardApp) {
		applicationContext.getRepositoryManager().setupTenantReportRepository(tenantDirectories, installDashboardApp);
	}
}
