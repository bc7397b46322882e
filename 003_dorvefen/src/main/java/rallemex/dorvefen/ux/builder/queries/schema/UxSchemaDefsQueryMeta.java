package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The table of the schema definitions of the tenant.
 */
@SuppressWarnings("unused")
public class UxSchemaDefsQueryMeta extends UxBuilderQueryMeta {

    /**
     * The single shared instance, used by the action builders and the search query meta.
     */
    public static final UxSchemaDefsQueryMeta SchemaDefs = new UxSchemaDefsQueryMeta();

    protected UxSchemaDefsQueryMeta() {
        super(UxConsoleConstants.QueryName.SchemaDefs);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Table options from the request may be null. In that case the query falls back to
        // first-page defaults sorted by schema name.
        return new UxSchemaDefsQuery(this, params.getRequestId(), params.getTableOptions());
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Built with no parameters and no continuation.
        return new UxActionBuilder(context, SchemaDefs)
            .build();
    }
}
