package rallemex.dorvefen.ux.builder;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Base of the builder queries: they work on the persistent schema definitions and their
 * failures (unknown schema or entity, constraints...) are answered as error replies.
 */
public abstract class UxBuilderQuery extends UxQuery {

    protected UxBuilderQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    /**
     * Final, so every builder query turns a schema service failure into an error reply. Any other
     * exception is not caught here.
     */
    @Override
    protected final UxReply executeQuery(UxQueryContext queryContext) {
        try {
            return executeQueryForPersistentSchema(queryContext);
        } catch (UxBuilderSchemaServiceException ex) {
            return UxReply.error(queryContext, ex.getError());
        }
    }

    /**
     * Throw UxBuilderSchemaServiceException for expected failures (for example an unknown entity)
     * so the client gets an error reply instead of a failed request.
     */
    protected abstract UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException;
}
