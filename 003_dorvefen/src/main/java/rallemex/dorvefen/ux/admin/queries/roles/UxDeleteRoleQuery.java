package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes one role definition, identified by its name, then applies and writes the roles;
 * nothing to do without a name or for an unknown one.
 */
public class UxDeleteRoleQuery extends UxAdminQuery {

  @Nullable
  private final String name;

  protected UxDeleteRoleQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String name) {
    super(meta, requestId);
    this.name = name;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Unlike UxRoleQuery, a missing or empty name is not an error here: the action succeeds and
    // nothing is written.
    if (name == null || CdStringUtils.isEmpty(name)) {
      return UxReply.actionSuccess();
    }
    OlapRoleDefinitions all = UxRolesHelper.getAllRoleDefinitions(queryContext);
    // A copy, so removeIf leaves the loaded definitions untouched.
    List<OlapRoleDefinition> definitions = new ArrayList<>(all.getDefinitions());
    // Removes every definition with that name, not just the first. An unknown name ends here with
    // nothing applied or written.
    if (!definitions.removeIf(definition -> name.equals(definition.getName()))) {
      return UxReply.actionSuccess();
    }
    // The version read is kept on the reduced set. Apply or write failures come back as validation
    // errors.
    UxValidationResult errors = UxRolesHelper.saveRoleDefinitions(queryContext, new OlapRoleDefinitions(all.getVersion(), definitions));
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
