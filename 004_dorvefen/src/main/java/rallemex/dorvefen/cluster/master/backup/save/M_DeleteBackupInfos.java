package rallemex.dorvefen.cluster.master.backup.save;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcomes of a backups deletion request.
 */
public class M_DeleteBackupInfos {
    private final List<M_DeleteBackupInfo> infos = new ArrayList<>();

    public void add(M_DeleteBackupInfo info) {
        infos.add(info);
    }

    public List<M_DeleteBackupInfo> getInfos() {
        // Read-only view of the live list: later additions show through it.
        return Collections.unmodifiableList(infos);
    }

    public boolean isEmpty() {
        return infos.isEmpty();
    }
}
