package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Fully loads a schema, possibly from or into an offline snapshot.
 */
public class XmlaFullLoadSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * offlineMode and offlineSnapshot may each be null. Nothing here ties one to the other, so
     * either can be set without the other.
     */
    private final boolean forceBackupOn;
    @Nullable
    private final OfflineMode offlineMode;
    @Nullable
    private final String offlineSnapshot;

    /**
     * The three trailing arguments are stored unchanged after the common schema-management ones.
     */
    public XmlaFullLoadSchemaStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS, boolean forceBackupOn, @Nullable OfflineMode offlineMode, @Nullable String offlineSnapshot) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
        this.forceBackupOn = forceBackupOn;
        this.offlineMode = offlineMode;
        this.offlineSnapshot = offlineSnapshot;
    }

    public boolean isForceBackupOn() {
        return forceBackupOn;
    }

    @Nullable
    public OfflineMode getOfflineMode() {
        return offlineMode;
    }

    @Nullable
    public String getOfflineSnapshot() {
        return offlineSnapshot;
    }
}
