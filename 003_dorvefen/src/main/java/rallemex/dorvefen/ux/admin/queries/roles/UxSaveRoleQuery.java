package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves a role definition edited in the admin (new or existing, replacing the role of the
 * previous name), then applies and writes the roles.
 */
public class UxSaveRoleQuery extends UxAdminQuery {

  @Nullable
  private final String name;
  @Nullable
  private final UxModel model;

  protected UxSaveRoleQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String name, @Nullable UxModel model) {
    super(meta, requestId);
    this.name = name;
    this.model = model;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    if (model == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "model"));
    }
    // The model is converted by the server, and anything that does not come back as a role
    // definition is refused, with the model type in the error.
    Object role = queryContext.convertToServerModel(model);
    if (!(role instanceof OlapRoleDefinition)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_TYPE_MISMATCH, "model", model.getType(), "role"));
    }
    OlapRoleDefinition saved = (OlapRoleDefinition) role;
    OlapRoleDefinitions all = UxRolesHelper.getAllRoleDefinitions(queryContext);
    // The definitions are copied, so removing and adding here leaves those held by all as they
    // were read.
    List<OlapRoleDefinition> definitions = new ArrayList<>(all.getDefinitions());
    // Removes the role of the previous name, so a rename replaces that role instead of keeping
    // both. A null name matches nothing, so the saved role is simply added as a new one.
    definitions.removeIf(definition -> definition.getName() != null
        && definition.getName().equals(name));
    // A role still holding the saved name is another role: it is kept and the save refused.
    if (definitions.stream().anyMatch(definition -> definition.getName() != null && definition.getName().equals(saved.getName()))) {
      return UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(),
          new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.ROLE_DUPLICATED_NAME, saved.getName())));
    }
    definitions.add(saved);

    // The new list keeps the version of the roles read above. A null result means the roles were
    // applied and written.
    UxValidationResult errors = UxRolesHelper.saveRoleDefinitions(queryContext, new OlapRoleDefinitions(all.getVersion(), definitions));
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
