/*
 * Describes the cron preview query. A shared singleton names the query, limits who may run it,
 * parses the request into a UxCronQuery and builds the client action that asks for the expression.
 * parseQuery and createAction both use the parameter name "expression", so the two must stay in
 * step.
 */
package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxCronQueryMeta extends UxAbstractSchedulerQueryMeta {

  public static final UxCronQueryMeta Cron = new UxCronQueryMeta();

  protected UxCronQueryMeta() {
    super(UxConsoleConstants.QueryName.Cron);
  }

  @Override
  public boolean isAuthorized(UxQueryContext context) {
    OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
    // Besides the base scheduler check, the caller needs either the alert permission or the schema
    // monitoring permission; either one is enough.
    return super.isAuthorized(context) && (perms.isAlertEnabled() || perms.isMonitoringSchemasEnabled());
  }

  @Override
  public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
    // Whatever value comes back is passed on unchanged, including null or empty, and UxCronQuery
    // reports both as a missing expression.
    String expression = params.getStringParameter("expression");
    return new UxCronQuery(this, params.getRequestId(), expression);
  }

  @Nullable
  public static UxAction createAction(UxQueryContext context) {
    UxBabylonService babylon = context.getUxBabylonService();
    // The action carries a single string field named expression, and its continuation kind asks
    // for the query's result.
    return new UxActionBuilder(context, Cron)
        .withContinuation(UxActionContinuationKind.RESULT)
        .withParams(
            new UxField(babylon, "expression",
                new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
        .build();
  }
}
