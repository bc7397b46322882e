package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Loads a schema.
 */
public class XmlaLoadSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * Only stored here. The code that runs the load reads it to decide whether to keep the MDX
     * result cache.
     */
    private final boolean keepMdxResultCache;

    public XmlaLoadSchemaStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS, boolean keepMdxResultCache) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
        this.keepMdxResultCache = keepMdxResultCache;
    }

    public boolean isKeepMdxResultCache() {
        return keepMdxResultCache;
    }
}
