package rallemex.xmla.model.message.discover;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaRestriction;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A Discover request: the schema rowset asked (e.g. MDSCHEMA_CUBES) and its restrictions.
 */
public class XmlaDiscoverQuery extends XmlaQuery {
    private final String requestType;
    private final List<XmlaRestriction> restrictions;

    /**
     * Both lists are kept as passed, without a copy, so later changes made by the caller show
     * through the getters.
     */
    public XmlaDiscoverQuery(String clientUUID, @Nullable String sessionId, String requestType,
                             List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        super(clientUUID, sessionId, properties);
        this.requestType = requestType;
        this.restrictions = restrictions;
    }

    public String getRequestType() {
        return requestType;
    }

    public List<XmlaRestriction> getRestrictions() {
        return restrictions;
    }
}
