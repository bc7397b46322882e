package rallemex.dorvefen.ux.admin.queries.restapi;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * The REST API console: the action sending a REST API call and relaying its JSON reply.
 */
public class UxRestApiConsoleQuery extends UxAdminQuery {

    protected UxRestApiConsoleQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        // The reply carries only the action; the REST call itself runs as a separate
        // RestApiConsoleExecute query. The action may be null, since createAction is nullable.
        return UxReply.success(new Console(UxRestApiConsoleExecuteQueryMeta.createAction(queryContext)));
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.RestApiConsole));
    }

    @SuppressWarnings("unused")
    static class Console extends UxReplyPayload {
        /**
         * Null when createAction returned no action.
         */
        @Nullable
        private final UxAction execute;

        Console(@Nullable UxAction execute) {
            this.execute = execute;
        }
    }
}
