package rallemex.xmla.model.message.session;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A request carrying a BeginGetSessionToken SOAP header.
 */
public class XmlaBeginGetSessionTokenQuery extends XmlaQuery {
    /**
     * No fields of its own; the class alone marks the header kind.
     */
    public XmlaBeginGetSessionTokenQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties) {
        super(clientUUID, sessionId, properties);
    }
}
