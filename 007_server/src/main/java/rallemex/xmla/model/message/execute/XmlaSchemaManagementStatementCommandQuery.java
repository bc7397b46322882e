package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A management API statement on a schema (load, unload, backups, partitions, ...), with the
 * seconds to wait for and before cancelling the running requests of the schema.
 */
public abstract class XmlaSchemaManagementStatementCommandQuery extends XmlaStatementCommandQuery {
    /**
     * Offline (snapshot) mode of a full schema load.
     */
    public enum OfflineMode {
        /**
         * Modes of a full schema load; neither this class nor its subclasses store one.
         */
        OFF,
        WRITE,
        WRITE_ZIP,
        WRITE_ONLY,
        READ
    }

    /**
     * May be null; passed up from every subclass constructor unchanged.
     */
    @Nullable
    private final String schema;
    /**
     * Both counts are in seconds and stored as given; no range or sign is checked here.
     */
    private final int waitS;
    private final int cancelS;

    protected XmlaSchemaManagementStatementCommandQuery(String clientUUID, @Nullable String sessionId,
                                                        List<XmlaProperty> properties, String statement,
                                                        @Nullable String schema, int waitS, int cancelS) {
        super(clientUUID, sessionId, properties, statement);
        this.schema = schema;
        this.waitS = waitS;
        this.cancelS = cancelS;
    }

    /**
     * Overrides the parent's schema accessor so management commands report the schema they were
     * built with.
     */
    @Nullable
    @Override
    public String getSchema() {
        return schema;
    }

    public int getWaitS() {
        return waitS;
    }

    public int getCancelS() {
        return cancelS;
    }
}
