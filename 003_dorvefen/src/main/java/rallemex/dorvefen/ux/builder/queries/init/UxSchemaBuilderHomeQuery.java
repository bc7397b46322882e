package rallemex.dorvefen.ux.builder.queries.init;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.usecase.UxBuilderUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxHomeEntry;
import rallemex.dorvefen.ux.common.reply.UxHomeReplyPayload;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page of a schema in the builder: its pages (use cases) and the actions on the whole
 * schema definition.
 */
public class UxSchemaBuilderHomeQuery extends UxSchemaBuilderQuery {

    public UxSchemaBuilderHomeQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId) {
        super(meta, requestId, schemaId);
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) {
        List<UxHomeEntry> entries = new ArrayList<>();
        // The actions are created for this schemaId. Null ones are dropped so that only the
        // available actions become entries, in the order they were returned.
        for (UxAction action : UxSchemaBuilderHomeQueryMeta.BuilderHomeS.createActions(queryContext, schemaId)) {
            if (action != null) {
                entries.add(new UxHomeEntry(action.getCaption(), action));
            }
        }
        return UxReply.success(new UxHomeReplyPayload(UxAppType.builder, entries));
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        // The use case repository of this schema is created on first use. The SchemaHome use case
        // may still be absent, in which case the reply goes without it.
        UxUseCase useCase = queryContext.getOrCreateSchemaBuilderUseCaseRepository(schemaId).getUseCase(UxBuilderUseCaseName.SchemaHome);
        if (useCase != null) {
            reply.withUseCase(useCase);
        }
    }
}
