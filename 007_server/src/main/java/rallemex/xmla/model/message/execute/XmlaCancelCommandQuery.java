package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An Execute Cancel command: cancels the other running requests of the session.
 */
public class XmlaCancelCommandQuery extends XmlaExecuteQuery {
    /**
     * Has no statement: it extends XmlaExecuteQuery directly and carries only the request
     * properties.
     */
    public XmlaCancelCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties) {
        super(clientUUID, sessionId, properties);
    }
}
