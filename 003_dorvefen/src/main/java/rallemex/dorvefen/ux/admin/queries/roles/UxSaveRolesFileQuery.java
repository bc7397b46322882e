package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

/**
 * Replaces the roles by those of the edited roles file: applied first, written once applied.
 */
public class UxSaveRolesFileQuery extends UxAdminQuery {

  private final String content;

  protected UxSaveRolesFileQuery(UxQueryMeta meta, OlapRequestId requestId, String content) {
    super(meta, requestId);
    this.content = content;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A null result means the file content was applied and written; any errors are returned as
    // validation errors.
    UxValidationResult errors = UxRolesHelper.saveRolesFile(queryContext, content);
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
