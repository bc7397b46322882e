package rallemex.xmla.model.message.execute;

import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;
import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Restores a schema from one of its backups.
 */
public class XmlaRestoreSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * Names the backup to restore, kept as the text received; it is not parsed or checked here.
     */
    private final String timestamp;
    /**
     * May be null; no default mode is chosen in this class.
     */
    @Nullable
    private final S_RestoreMode mode;

    public XmlaRestoreSchemaStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS, String timestamp, @Nullable S_RestoreMode mode) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
        this.timestamp = timestamp;
        this.mode = mode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Nullable
    public S_RestoreMode getMode() {
        return mode;
    }
}
