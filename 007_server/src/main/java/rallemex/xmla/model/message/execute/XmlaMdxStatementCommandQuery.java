package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An MDX statement.
 */
public class XmlaMdxStatementCommandQuery extends XmlaStatementCommandQuery {
    /**
     * Adds nothing to its parent; the class alone marks the statement as an MDX query rather than
     * a management command.
     */
    public XmlaMdxStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
                                         String statement) {
        super(clientUUID, sessionId, properties, statement);
    }
}
