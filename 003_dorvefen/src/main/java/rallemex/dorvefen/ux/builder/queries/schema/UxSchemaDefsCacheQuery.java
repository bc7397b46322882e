package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.dorvefen.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.builder.UxBuilderQuery;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the schema definitions, kept by the client (e.g. to check a new name).
 */
public class UxSchemaDefsCacheQuery extends UxBuilderQuery {

    /**
     * This result holds names only, wrapped as an action result for the client to keep.
     */
    @SuppressWarnings("unused")
    public static class UxSchemaDefNames extends UxActionResult {
        private final List<String> names;

        public UxSchemaDefNames(List<String> names) {
            this.names = names;
        }
    }

    public UxSchemaDefsCacheQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        List<String> names = new ArrayList<>();
        // The names keep the order returned by getSchemaDefs; duplicates are neither removed nor
        // sorted.
        for (OlapSchemaFactoryInfo info : queryContext.getPersistentSchemaService().getSchemaDefs()) {
            names.add(info.getName());
        }
        // An empty list is still sent as a success when no definitions exist.
        return UxReply.actionSuccess(new UxSchemaDefNames(names));
    }
}
