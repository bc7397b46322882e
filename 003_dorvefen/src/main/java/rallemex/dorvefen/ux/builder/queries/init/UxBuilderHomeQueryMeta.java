package rallemex.dorvefen.ux.builder.queries.init;

import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.queries.revdirectories.UxBuilderRevDirectoriesQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxCreateSchemaDefQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefsQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Entry page of the builder application.
 */
public class UxBuilderHomeQueryMeta extends UxBuilderQueryMeta {

    /**
     * The only instance, because the constructor is private.
     */
    public static final UxBuilderHomeQueryMeta BuilderHome = new UxBuilderHomeQueryMeta();

    private UxBuilderHomeQueryMeta() {
        super(UxConsoleConstants.QueryName.BuilderHome);
    }

    /**
     * This marks the query as the home page of the builder application.
     */
    @Override
    public boolean isHome() {
        return true;
    }

    @Override
    @Nullable
    public UxUrl helpUrl() {
        return UxUrlConstants.HELP_SCHEMA_BUILDER;
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        // The home query takes nothing from the request but its id.
        return new UxBuilderHomeQuery(this, params.getRequestId());
    }

    /**
     * This order is the order of the home entries. Each createAction may return null, and
     * UxBuilderHomeQuery drops those entries.
     */
    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        return UxArrays.asList(UxSchemaDefsQueryMeta.createAction(context),
                               UxCreateSchemaDefQueryMeta.createAction(context),
                               UxBuilderRevDirectoriesQueryMeta.createAction(context));
    }
}
