package rallemex.dorvefen.gwt.server.reporting.repository;

/**
 * The installed dashboards application info: the simple paths of the shared and users reports.
 */
public class OlapDocsDashboardsInfo {

    public final String sharedReports;

    public final String userReports;

    /**
     * Both values are stored as given, without any normalization of the paths.
     */
    public OlapDocsDashboardsInfo(String sharedReports, String userReports) {
        this.sharedReports = sharedReports;
        this.userReports = userReports;
    }

    @Override
    public String toString() {
        return "shared:" + sharedReports + " users:" + userReports;
    }
}
