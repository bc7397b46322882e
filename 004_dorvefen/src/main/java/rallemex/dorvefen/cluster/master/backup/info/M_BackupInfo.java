package rallemex.dorvefen.cluster.master.backup.info;

import java.util.List;

/**
 * A backup of a schema (named by its timestamp) with its status and the activities saved on top of
 * it.
 */
public class M_BackupInfo {
    private final String schema;
    /**
     * The timestamp names the backup.
     */
    private final String timestamp;
    private final String status;
    private final List<M_BackupActivityInfo> activities;

    public M_BackupInfo(String schema, String timestamp, String status, List<M_BackupActivityInfo> activities) {
        this.schema = schema;
        this.timestamp = timestamp;
        this.status = status;
        // Kept as given, not copied: later changes to the caller's list show here.
        this.activities = activities;
    }

    public String getSchema() {
        return schema;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }

    public List<M_BackupActivityInfo> getActivities() {
        return activities;
    }
}
