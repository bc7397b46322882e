package rallemex.dorvefen.gwt.server.reporting.repository;

import com.vdurmont.semver4j.Semver;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.runtime.OlapRuntimeDashboardsVersion;

/**
 * An installed version of the dashboards application: the active one or a backup (whose timestamp
 * is the backup folder name).
 */
public class OlapDocsDashboardsVersion {

    /**
     * Loosely parsed, so that non strict semver strings can be compared.
     */
    public final Semver version;

    public final OlapRuntimeDashboardsVersion runtimeVersion;

    public final boolean active;

    /**
     * The simple path of the application node.
     */
    public final String path;

    /**
     * The backup timestamp (null for the active application).
     */
    @Nullable
    public final String timestamp;

    public OlapDocsDashboardsVersion(OlapRuntimeDashboardsVersion version, boolean active, String path, @Nullable String timestamp) {
        this.runtimeVersion = version;
        // LOOSE parsing accepts strings that are not strict semver; a string it still cannot parse
        // makes this constructor throw.
        this.version = new Semver(version.version, Semver.SemverType.LOOSE);
        this.active = active;
        this.path = path;
        this.timestamp = timestamp;
    }

    /**
     * The application version with its build timestamp, e.g. "8.2.1 (2023-05-04)".
     */
    public String getVersionWithTimestamp() {
        return runtimeVersion.getVersionWithTimestamp();
    }

    @Override
    public String toString() {
        // The timestamp is printed only for a backup, so an inactive version with no timestamp
        // shows "backup:null".
        return getVersionWithTimestamp() + (active ? " [active]" : " [backup:" + timestamp + "]");
    }
}
