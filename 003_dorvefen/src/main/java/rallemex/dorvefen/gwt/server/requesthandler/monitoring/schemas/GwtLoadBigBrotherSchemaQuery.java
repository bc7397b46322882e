package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;

/**
 * (Re)loads the monitoring schema from its in-memory definition (server side only).
 */
public class GwtLoadBigBrotherSchemaQuery extends GwtAbstractOlapEngineQuery<GwtSchemaLifeCycleReply> {
    private static final long serialVersionUID = -2687216650284722410L;

    /**
     * Transient, so the factory is never serialized; a deserialized copy of this query would hold
     * a null factory.
     */
    private final transient OlapBuilderSchemaDefFactory factory;

    public GwtLoadBigBrotherSchemaQuery(OlapBuilderSchemaDefFactory factory) {
        this.factory = factory;
    }

    public OlapBuilderSchemaDefFactory getFactory() {
        return factory;
    }

    @Override
    public String getUserFriendlyTypeName() {
        // Type name shown to users for this request.
        return "Load Monitoring Schema";
    }

    @Override
    public boolean isSchemaWrite() {
        // Loading the monitoring schema counts as a schema write.
        return true;
    }

    @Override
    public boolean isLoadMonitoring() {
        return true;
    }
}
