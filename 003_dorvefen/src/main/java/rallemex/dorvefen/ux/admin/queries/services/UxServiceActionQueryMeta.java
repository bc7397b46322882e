/*
 * Describes the service-action query. It restricts the query to administrators, reads the service
 * and action names from the request, and builds the URLs and UI actions that point back to it.
 * createQueryUrl writes the same "service" and "action" parameters that parseQuery reads, so an
 * action built by createAction round-trips into a UxServiceActionQuery for that service and
 * action.
 */
package rallemex.dorvefen.ux.admin.queries.services;

import rallemex.dorvefen.olap.service.GviServiceAction;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxServiceActionQueryMeta extends UxAdminQueryMeta {
    public static final UxServiceActionQueryMeta ServiceAction = new UxServiceActionQueryMeta();

    public UxServiceActionQueryMeta() {
        super(UxConsoleConstants.QueryName.ServiceAction);
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        // Both the inherited check and the administrator flag must pass.
        return super.isAuthorized(context) && context.isAdministrator();
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        String serviceName = params.getStringParameter("service");
        // Neither name is checked here. An empty service name reaches UxServiceActionQuery and is
        // reported there as an unknown service action.
        String commandName = params.getStringParameter("action");

        return new UxServiceActionQuery(this, params.getRequestId(), serviceName, commandName);
    }

    public UxUrl createQueryUrl(String serviceName, String actionName) {
        return createQueryUrl()
            .addParam("service", serviceName)
            .addParam("action", actionName);
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context, String serviceName, GviServiceAction action) {
        UxBabylonService babylon = context.getUxBabylonService();
        String commandName = action.getName();
        // The id is concatenated without separators: service "cache" and action "clear" give
        // "Servicecacheclear", and the caption key becomes "gviService.action.caption.clear".
        String id = "Service" + serviceName + commandName;
        String caption = babylon.translate("gviService.action.caption." + commandName);

        UxUrl url = ServiceAction.createQueryUrl(serviceName, commandName);

        return new UxActionBuilder(context, ServiceAction)
            .withId(id)
            .withCaption(caption)
            .withUrl(url)
            .build()
            ;
    }
}
