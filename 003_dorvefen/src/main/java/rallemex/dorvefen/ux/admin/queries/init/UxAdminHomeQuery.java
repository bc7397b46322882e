package rallemex.dorvefen.ux.admin.queries.init;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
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
 * The home page of the admin application: one entry per use case of its menu the user may open.
 */
public class UxAdminHomeQuery extends UxAdminQuery {

  protected UxAdminHomeQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    List<UxHomeEntry> entries = new ArrayList<>();
    for (UxUseCase useCase : queryContext.getOrCreateAdminUseCaseRepository().getUseCases()) {
      // Hidden use cases are skipped, and so is the home itself, so the page never links to
      // itself.
      if (useCase.isHidden() || useCase.isNamed(UxAdminUseCaseName.AdminHome)) {
        continue;
      }
      // Each entry opens its use case inside the application, through the home meta.
      UxAction action = new UxActionBuilder(queryContext, UxAdminHomeQueryMeta.AdminHome)
          .withUseCase(useCase)
          .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
          .build();
      // Only use cases for which the builder yields an action become entries.
      if (action != null) {
        entries.add(new UxHomeEntry(useCase.getCaption(), action));
      }
    }
    return UxReply.success(new UxHomeReplyPayload(UxAppType.admin, entries));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // If the home use case is missing, the reply carries no use case.
    UxUseCase useCase = queryContext.getUseCase(UxAdminUseCaseName.AdminHome);
    if (useCase != null) {
      reply.withUseCase(useCase);
    }
  }
}
