package rallemex.xmla.model.message;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An XMLA request: the client request id, the session it runs in (if any) and its properties.
 */
public abstract class XmlaQuery {
    private final String clientUUID;
    @Nullable
    private final String sessionId;
    private final List<XmlaProperty> properties;

    protected XmlaQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties) {
        this.clientUUID = clientUUID;
        this.sessionId = sessionId;
        this.properties = properties;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    public List<XmlaProperty> getProperties() {
        return properties;
    }

    /**
     * The value of the last property with this name, null without one.
     */
    @Nullable
    protected String getPropertyValue(String name) {
        // The loop does not stop at the first match, so a property given twice yields its later
        // value.
        String value = null;
        for (XmlaProperty property : properties) {
            if (property.getName().equals(name)) {
                value = property.toXmlaString();
            }
        }
        return value;
    }

    /**
     * ExecutionMode=Prepare: the request is only checked, the answer holds no data.
     */
    public boolean isExecutionModePrepare() {
        // The comparison ignores case. Without an ExecutionMode property the value is null, which
        // never equals Prepare.
        return "Prepare".equalsIgnoreCase(getPropertyValue("ExecutionMode"));
    }

    /**
     * A short name for logs, e.g. LoadSchema for XmlaLoadSchemaStatementCommandQuery.
     */
    public String getUserFriendlyTypeName() {
        String name = getClass().getSimpleName();
        if (name.startsWith("Xmla")) {
            name = name.substring("Xmla".length());
        }
        // Longest suffix first. Checking Query first would turn LoadSchemaStatementCommandQuery
        // into LoadSchemaStatementCommand instead of LoadSchema.
        for (String suffix : new String[]{"StatementCommandQuery", "CommandQuery", "Query"}) {
            if (name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }
}
