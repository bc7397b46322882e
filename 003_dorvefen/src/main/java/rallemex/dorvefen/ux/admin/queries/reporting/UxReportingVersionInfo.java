package rallemex.dorvefen.ux.admin.queries.reporting;

/**
 * The reporting version shipped with the server (kit) against the one installed, and whether the
 * kit is the newer of the two.
 */
public class UxReportingVersionInfo {

    public final String kitVersion;
    public final String installedVersion;
    /**
     * The caller supplies the flag; nothing here compares the two version strings.
     */
    public final boolean isNewer;

    public UxReportingVersionInfo(String kitVersion, String installedVersion, boolean isNewer) {
        this.kitVersion = kitVersion;
        this.installedVersion = installedVersion;
        this.isNewer = isNewer;
    }
}
