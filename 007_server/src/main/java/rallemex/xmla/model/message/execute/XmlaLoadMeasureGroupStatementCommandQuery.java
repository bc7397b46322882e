package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Loads a measure group of a cube.
 */
public class XmlaLoadMeasureGroupStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    private final String cubeName;
    private final String measureGroupName;

    /**
     * The measure group is addressed by cube name and group name, both stored as given. The
     * schema, which may be null, comes with the common arguments.
     */
    public XmlaLoadMeasureGroupStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS, String cubeName, String measureGroupName) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }
}
