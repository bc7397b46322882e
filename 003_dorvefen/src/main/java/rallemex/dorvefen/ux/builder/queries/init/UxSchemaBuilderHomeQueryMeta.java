/*
 * Describes the schema builder's home page, reports it as a home page and points to the schema
 * builder help URL. For a given schema id it gives the actions shown there and turns requests into
 * a UxSchemaBuilderHomeQuery bound to that schema.
 */
package rallemex.dorvefen.ux.builder.queries.init;

import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.queries.revisions.UxSchemaDefRevisionsQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxBookmarkSchemaDefQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxDeleteSchemaDefQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxDownloadSchemaDefFileQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxDuplicateSchemaDefQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxSchemaBuilderHomeQueryMeta
        extends UxSchemaBuilderQueryMeta {
    /**
     * The single instance, since the constructor is private.
     */
    public final static UxSchemaBuilderHomeQueryMeta BuilderHomeS = new UxSchemaBuilderHomeQueryMeta();

    private UxSchemaBuilderHomeQueryMeta () {
        super(UxConsoleConstants.QueryName.BuilderHomeS);
    }

    @Override
    @Nullable
    public UxUrl helpUrl () {
        return UxUrlConstants.HELP_SCHEMA_BUILDER;
    }

    @Override
    public boolean isHome () {
        return true;
    }

    @Override
    protected List<UxAction> doCreateActions (UxQueryContext context,
                                              UxSchemaId schemaId) {
        // The order of this list is the order of the actions. The first five are built for the
        // given schema, and the last one, the snapshot action, takes only the context.
        return UxArrays.asList(UxBookmarkSchemaDefQueryMeta.createAction(context, schemaId),
                               UxDuplicateSchemaDefQueryMeta.createAction(context, schemaId),
                               UxDownloadSchemaDefFileQueryMeta.createAction(context, schemaId),
                               UxSchemaDefRevisionsQueryMeta.createAction(context, schemaId),
                               UxDeleteSchemaDefQueryMeta.createAction(context, schemaId),
                               UxSetBuilderSnapshotQueryMeta.createAction(context));
    }

    @Override
    protected UxQuery doParseQuery (UxServerRequestParams params,
                                    UxSchemaId schemaId) {
        // The schema id comes already resolved from the caller and is passed unchanged along with
        // the request id.
        return new UxSchemaBuilderHomeQuery(this, params.getRequestId(), schemaId);
    }
}
