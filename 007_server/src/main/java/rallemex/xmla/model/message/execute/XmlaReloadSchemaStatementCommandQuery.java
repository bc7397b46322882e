package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reloads a schema.
 */
public class XmlaReloadSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * Carries no extra field; the class alone tells the handler to reload the schema.
     */
    public XmlaReloadSchemaStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
    }
}
