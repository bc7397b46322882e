package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A DMV statement (SELECT ... FROM $system.xxx).
 */
public class XmlaDmvStatementCommandQuery extends XmlaStatementCommandQuery {
    /**
     * Carries only the statement text, with none of the schema, waitS or cancelS arguments of the
     * schema management commands.
     */
    public XmlaDmvStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
                                         String statement) {
        super(clientUUID, sessionId, properties, statement);
    }
}
