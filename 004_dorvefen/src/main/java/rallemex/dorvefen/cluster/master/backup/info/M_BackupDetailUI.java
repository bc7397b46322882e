package rallemex.dorvefen.cluster.master.backup.info;


/**
 * The details of a backup shown in the user interface: its info and its error, if any.
 */
public class M_BackupDetailUI {
    private final M_BackupInfo info;
    /**
     * Kept as given, apart from the status the info carries.
     */
    private final String error;

    public M_BackupDetailUI(M_BackupInfo info, String error) {
        this.info = info;
        this.error = error;
    }

    public M_BackupInfo getInfo() {
        return info;
    }

    public String getError() {
        return error;
    }
}
