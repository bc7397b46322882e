/*
 * Immutable description of one reporting version: its version string, whether it is active, its
 * path and optional shared and user report locations, which the three-argument constructor leaves
 * null; toString yields just the version.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import org.jetbrains.annotations.Nullable;

public class OlapDocsReportingVersion {

	public final String version;
	public final boolean active;
	public final String path;
	@Nullable
	public final String sharedReports;
	@Nullable
	public final String userReports;

	public OlapDocsReportingVersion(String version, boolean active, String path) {
		this(version, active, path, null, null);
	}

	public OlapDocsReportingVersion(String version, boolean active, String path, @Nullable String sharedReports, @Nullable String userReports) {
		this.version = version;
		this.active = active;
		this.path = path;
		this.sharedReports = sharedReports;
		this.userReports = userReports;
	}

	@Override
	public String toString() {
		return version;
	}

}
