package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the role definitions.
 */
public class XmlaApplyPermissionsStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * Takes only the common schema-management arguments; waitS and cancelS are passed unchanged to
     * the superclass.
     */
    public XmlaApplyPermissionsStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
    }
}
