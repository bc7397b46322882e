package rallemex.xmla.model.message.authenticate;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An Authenticate request.
 */
public class XmlaAuthenticateQuery extends XmlaQuery {
    /**
     * Adds no state. The type alone identifies the request, which logs show as Authenticate.
     */
    public XmlaAuthenticateQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties) {
        super(clientUUID, sessionId, properties);
    }
}
