/*
 * Holds, in final fields, a role's id, name, on-the-fly state and last-used time, plus the three
 * permission definition strings for schemas, dashboards and docs exactly as given to the
 * constructor.
 */
package rallemex.dorvefen.authorization.permissions.role;

import org.jetbrains.annotations.Nullable;

public class UxPermissionsDetails {
	
	private final String uuid;
	private final String roleName;
	private final boolean onTheFly;
	/**
	 * Epoch milliseconds, or -1 when unset; kept raw and formatted only when read.
	 */
	private final long onTheFlyLastUsed;
	private final String schemaPermsDefinition;
	private final String dashboardsPermsDefinition;
	private final String docsPermsDefinition;
	
	public UxPermissionsDetails(String uuid, String roleName, boolean onTheFly, long onTheFlyLastUsed, String schemaPermsDefinition, String dashboardsPermsDefinition, String docsPermsDefinition) {
		this.uuid = uuid;
		this.roleName = roleName;
		this.onTheFly = onTheFly;
		this.onTheFlyLastUsed = onTheFlyLastUsed;
		this.schemaPermsDefinition = schemaPermsDefinition;
		this.dashboardsPermsDefinition = dashboardsPermsDefinition;
		this.docsPermsDefinition = docsPermsDefinition;
	}
	
	public String getUUID() {
		return uuid;
	}
	
	public String getRoleName() {
		return roleName;
	}
	
	public boolean isOnTheFly() {
		return onTheFly;
	}
	
	/**
	 * Formats through the shared UxPermissions helper, so -1 yields null, and 0 yields 1970-01-01
	 * 00-00-00 000 UTC.
	 */
	public @Nullable String getOnTheFlyLastUsedS() {
		return UxPermissions.getLastUsedS(onTheFlyLastUsed);
	}
	
	public String getSchemaPermsDefinition() {
		return this.schemaPermsDefinition;
	}
	
	public String getDashboardsPermsDefinition() {
		return this.dashboardsPermsDefinition;
	}
	
	public String getDocsPermsDefinition() {
		return this.docsPermsDefinition;
	}
	
}
