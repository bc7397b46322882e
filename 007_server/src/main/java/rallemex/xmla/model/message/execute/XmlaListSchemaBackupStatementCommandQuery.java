package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the schema backups (the schema, if any, is a name filter).
 */
public class XmlaListSchemaBackupStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * A null schema leaves the listing unfiltered; otherwise the name narrows the backups that are
     * listed.
     */
    public XmlaListSchemaBackupStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
    }
}
