package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An Execute Statement command.
 */
public abstract class XmlaStatementCommandQuery extends XmlaExecuteQuery {
    /**
     * The statement text as received, kept for management commands too, next to their parsed
     * fields.
     */
    private final String statement;

    protected XmlaStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
                                        String statement) {
        super(clientUUID, sessionId, properties);
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }
}
