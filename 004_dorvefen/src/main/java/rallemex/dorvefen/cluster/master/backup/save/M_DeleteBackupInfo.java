package rallemex.dorvefen.cluster.master.backup.save;

/**
 * The outcome of the deletion of one backup of a schema.
 */
public class M_DeleteBackupInfo {
    private final String schema;
    private final String timestamp;
    /**
     * false when the name is not a timestamp, the directory is missing, or the rename failed; see
     * M_FileBackupManager.deleteBackup.
     */
    private final boolean deleted;

    public M_DeleteBackupInfo(String schema, String timestamp, boolean deleted) {
        this.schema = schema;
        this.timestamp = timestamp;
        this.deleted = deleted;
    }

    public String getSchema() {
        return schema;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
