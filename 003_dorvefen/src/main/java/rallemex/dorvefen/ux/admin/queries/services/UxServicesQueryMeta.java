/*
 * Describes the services list query, a singleton in the configuration group. It is shown only when
 * the base check passes and the role's application permissions enable service monitoring. It
 * offers no actions of its own and hands the request's table options to UxServicesQuery.
 */
package rallemex.dorvefen.ux.admin.queries.services;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

public class UxServicesQueryMeta extends UxAdminQueryMeta {
    public static final UxServicesQueryMeta Services = new UxServicesQueryMeta();

    /**
     * The constructor is private, so Services is the only instance.
     */
    private UxServicesQueryMeta() {
        super(UxConsoleConstants.QueryName.Services);
    }

    @Override
    public String[] getGroup() {
        return new String[]{"configuration"};
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();

        // UxServiceQueryMeta reuses this check for the single-service page.
        return super.isAuthorized(context)
            && perms.isMonitoringServicesEnabled()
            ;
    }

    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        return UxArrays.asList();
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        UxTableOptions tableOptions = params.getTableOptions();

        return new UxServicesQuery(this, params.getRequestId(), tableOptions);
    }
}
