package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a backup of a schema.
 */
public class XmlaDeleteSchemaBackupStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * Names which backup of the schema to delete. It is kept as the text given and is never parsed
     * or checked here.
     */
    private final String timestamp;

    public XmlaDeleteSchemaBackupStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS, String timestamp) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
