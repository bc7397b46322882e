package rallemex.dorvefen.ux.builder.queries.init;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxBuilderQuery;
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
 * The home page of the builder: the schema definitions, their creation and the revisions of the
 * definition files.
 */
public class UxBuilderHomeQuery extends UxBuilderQuery {

    public UxBuilderHomeQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) {
        List<UxHomeEntry> entries = new ArrayList<>();
        // The create actions are @Nullable, so entries without an action are skipped. The
        // remaining entries keep the order of createActions.
        for (UxAction action : UxBuilderHomeQueryMeta.BuilderHome.createActions(queryContext)) {
            if (action != null) {
                entries.add(new UxHomeEntry(action.getCaption(), action));
            }
        }
        return UxReply.success(new UxHomeReplyPayload(UxAppType.builder, entries));
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        // The use case is optional; if none is registered, the reply is sent without one.
        UxUseCase useCase = queryContext.getUseCase(UxBuilderUseCaseName.BuilderHome);
        if (useCase != null) {
            reply.withUseCase(useCase);
        }
    }
}
