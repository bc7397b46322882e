package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the schemas (the schema, if any, is a name filter).
 */
public class XmlaListSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * A null schema leaves the list unfiltered. There are no arguments beyond the common
     * schema-management ones.
     */
    public XmlaListSchemaStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
    }
}
