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
import rallemex.dorvefen.ux.common.table.UxTableOptions;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The schema definitions whose name, group or file contains the searched text.
 */
@SuppressWarnings("unused")
public class UxSearchSchemaDefsQueryMeta extends UxBuilderQueryMeta {

    /**
     * The single shared instance.
     */
    public static final UxSearchSchemaDefsQueryMeta SearchSchemaDefs = new UxSearchSchemaDefsQueryMeta();

    protected UxSearchSchemaDefsQueryMeta() {
        super(UxConsoleConstants.QueryName.SearchSchemaDefs);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Read with getExistingStringParameter, unlike the optional parameters that other queries
        // read with a default.
        String searchText = params.getExistingStringParameter("searchText");
        // Reuses the table query. Values already present in the request's table options are kept,
        // and the search text only fills the slot when the request gave none.
        return new UxSchemaDefsQuery(this, params.getRequestId(),
            UxTableOptions.extendWithMissings(params.getTableOptions(), UxTableOptions.create(null, null, null, null, null, searchText, null)));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The searchText field is declared as a string with the meta flags given here. The action
        // returns a RESULT.
        return new UxActionBuilder(context, SearchSchemaDefs)
            .withParams(new UxField(babylon, "searchText", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
