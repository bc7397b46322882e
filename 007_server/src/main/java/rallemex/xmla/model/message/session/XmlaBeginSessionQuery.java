package rallemex.xmla.model.message.session;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A request carrying a BeginSession SOAP header.
 */
public class XmlaBeginSessionQuery extends XmlaQuery {
    /**
     * No fields of its own; the class alone marks the header kind.
     */
    public XmlaBeginSessionQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties) {
        super(clientUUID, sessionId, properties);
    }
}
