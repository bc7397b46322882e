package rallemex.dorvefen.cluster.master.backup.info;

/**
 * An activity (incremental load, partitions load...) saved on top of a backup.
 */
public class M_BackupActivityInfo {
    /**
     * All values are kept as strings as given; nothing is parsed or checked here.
     */
    private final String timestamp;
    private final String kind;
    private final String status;

    public M_BackupActivityInfo(String timestamp, String kind, String status) {
        this.timestamp = timestamp;
        this.kind = kind;
        this.status = status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getKind() {
        return kind;
    }

    public String getStatus() {
        return status;
    }
}
