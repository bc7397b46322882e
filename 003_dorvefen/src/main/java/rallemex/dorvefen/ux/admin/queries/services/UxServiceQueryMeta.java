/*
 * Describes the single-service query: it parses the service name and table options, builds the
 * query's URL, and assembles the use case shown for a service. Authorization is delegated to
 * UxServicesQueryMeta, so whoever may list services may open any one of them. createUseCase serves
 * both UxServiceQuery for its own page and UxServicesQuery for each row's link. It adds one UI
 * action per service action after the refresh action.
 */
package rallemex.dorvefen.ux.admin.queries.services;

import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.olap.service.GviServiceAction;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseTitle;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.queries.refresh.UxRefreshQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxServiceQueryMeta extends UxAdminQueryMeta {
    public static final UxServiceQueryMeta Service = new UxServiceQueryMeta();

    public UxServiceQueryMeta() {
        super(UxConsoleConstants.QueryName.Service);
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        // Delegates to the services list so that both pages share one permission rule.
        return UxServicesQueryMeta.Services.isAuthorized(context);
    }

    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        // createUseCase appends service actions to this list, so the list must accept add.
        return UxArrays.asList(
            UxRefreshQueryMeta.createAction(context)
        );
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        String serviceName = params.getStringParameter("name");
        UxTableOptions tableOptions = params.getTableOptions();

        return new UxServiceQuery(this, params.getRequestId(), serviceName, tableOptions);
    }

    public UxUrl createQueryUrl(String serviceName) {
        // "name" is the parameter that parseQuery reads back.
        return createQueryUrl().addParam("name", serviceName);
    }

    /**
     * With a null service no actions are attached at all, because actions stays null, not even
     * refresh. With a service, the list holds the refresh action followed by one entry per action,
     * in the order getActions returns them.
     */
    static UxUseCase createUseCase(UxQueryContext context, @Nullable String serviceName, @Nullable GviService service) {
        UxBabylonService babylon = context.getUxBabylonService();

        List<UxAction> actions = null;

        if (service != null) {
            actions = UxServiceQueryMeta.Service.createActions(context);

            List<GviServiceAction> serviceActions = service.getActions();

            for (GviServiceAction serviceAction : serviceActions) {
                actions.add(
                    UxServiceActionQueryMeta.createAction(context, serviceName, serviceAction)
                );
            }
        }

        // The id joins the use-case name and the service name with '-', giving "Service-cache" for
        // service cache. The extra title links back to the Services use case and bookmarks this
        // service's URL.
        return new UxUseCaseBuilder(context, Service)
            .withId(UxAdminUseCaseName.Service.name() + '-' + serviceName)
            .withCaption(babylon.translateUseCaseCaption(UxAdminUseCaseName.Service.name()))
            .withUrl(Service.createQueryUrl(serviceName))
            .withExtraTitle(new UxUseCaseTitle(
                context.getUseCase(UxAdminUseCaseName.Services), serviceName,
                UxAdminUseCaseRepository.asBookmark(Service.createQueryUrl(serviceName))
            ))
            .withActions(actions)
            .build(true)
            ;
    }
}
