package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces the tenant definitions by those of the edited tenants file.
 */
public class UxSaveTenantsFileQuery extends UxAdminQuery {

  /**
   * Revision the file was read at. Null skips the check that the definitions are unchanged since
   * then.
   */
  @Nullable
  private final Integer revNumber;
  private final String content;

  protected UxSaveTenantsFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable Integer revNumber, String content) {
    super(meta, requestId);
    this.revNumber = revNumber;
    this.content = content;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Null means the file was written and the definitions were handed to the tenant manager.
    UxValidationResult errors = UxTenantsHelper.saveTenantsFile(queryContext, revNumber, content);
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
