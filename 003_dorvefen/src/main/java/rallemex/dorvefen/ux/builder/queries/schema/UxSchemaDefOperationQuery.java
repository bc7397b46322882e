package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaService;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * A builder query whose body is one call on the schema service (delete, bookmark, restore...).
 */
public class UxSchemaDefOperationQuery extends UxSchemaBuilderQuery {

    /**
     * An operation gets the context, the persistent schema service and the id, and it returns the
     * full reply.
     */
    @FunctionalInterface
    public interface Operation {
        /**
         * Service exceptions are declared here so they propagate unchanged out of
         * executeQueryForPersistentSchema.
         */
        UxReply apply(UxQueryContext context, UxBuilderSchemaService service, UxSchemaId schemaId) throws UxBuilderSchemaServiceException;
    }

    private final Operation operation;

    public UxSchemaDefOperationQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, Operation operation) {
        super(meta, requestId, schemaId);
        this.operation = operation;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // Every operation runs against the persistent schema service, with the id given at parse
        // time.
        return operation.apply(queryContext, queryContext.getPersistentSchemaService(), schemaId);
    }
}
