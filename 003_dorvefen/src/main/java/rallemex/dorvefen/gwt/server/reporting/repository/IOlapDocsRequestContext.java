/*
 * Per-request view of the current user and settings for docs operations; implementations supply
 * the user, version and role checks, while the defaults answer false for isMF, null for docs
 * permissions, the principal's name for getUserName, and throw for getTmpDirectory unless
 * overridden.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public interface IOlapDocsRequestContext {

	default boolean isMF() {
		return false;
	}

	boolean isWebReportingAutoInstall();

	boolean isWebDashboardsAutoInstall();

	@Nullable
	CdVersion getVersion();

	@Nullable
	default OlapRoleFlatDocsProfile getUserDocsPermissions() {
		return null;
	}

	OlapPrincipal getUser();

	default String getUserName() {
		return getUser().getName();
	}

	boolean isAdministrator();

	boolean isDocAdministrator();

	boolean isLayersReader();

	boolean isLayersWriter();

	boolean isSnapshotWriter();

	boolean isAppCreator();

	default File getTmpDirectory() {
		throw new RuntimeException("internal error: inconsistent usage of getTmpDirectory");
	}

}
