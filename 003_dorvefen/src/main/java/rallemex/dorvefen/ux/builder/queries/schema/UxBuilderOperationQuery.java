package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxBuilderQuery;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaService;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * A builder query (not bound to one schema) whose body is one call on the schema service.
 */
public class UxBuilderOperationQuery extends UxBuilderQuery {

    /**
     * Exceptions from the schema service propagate unchanged out of
     * executeQueryForPersistentSchema.
     */
    @FunctionalInterface
    public interface Operation {
        UxReply apply(UxQueryContext context, UxBuilderSchemaService service) throws UxBuilderSchemaServiceException;
    }

    private final Operation operation;

    public UxBuilderOperationQuery(UxQueryMeta meta, OlapRequestId requestId, Operation operation) {
        super(meta, requestId);
        this.operation = operation;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // The operation always receives the persistent schema service from the context.
        return operation.apply(queryContext, queryContext.getPersistentSchemaService());
    }
}
