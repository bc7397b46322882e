package rallemex.dorvefen.cluster.master.backup.info;

/**
 * A backup as listed in the user interface.
 */
public class M_BackupInfoUI {
    private final String schema;
    /**
     * All three values are kept as given, with no check.
     */
    private final String name;
    private final String status;

    public M_BackupInfoUI(String schema, String name, String status) {
        this.schema = schema;
        this.name = name;
        this.status = status;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
