package rallemex.dorvefen.ux.builder.queries.dimension;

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
 * The root members of the hierarchies of a dimension (by name) of the loaded schema.
 */
@SuppressWarnings("unused")
public class UxBrowseSchemaDimensionQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance of this query meta. The constructor is protected.
     */
    public static final UxBrowseSchemaDimensionQueryMeta BrowseSchemaDimension = new UxBrowseSchemaDimensionQueryMeta();

    protected UxBrowseSchemaDimensionQueryMeta() {
        super(UxConsoleConstants.QueryName.BrowseSchemaDimension);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The dimension is given by its plain name. DimensionBrowse instead takes a unique name
        // and passes on only its dimension name.
        String dimensionName = params.getExistingStringParameter("dimensionName");
        // maxCount defaults to 100 and caps the root members listed per hierarchy, not the total.
        // For example, 3 hierarchies with maxCount 100 can give up to 300 rows.
        return new UxDimensionMembersQuery(this, params.getRequestId(), schemaId, dimensionName, params.getIntegerParameter("maxCount", 100));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Only dimensionName is declared, so maxCount keeps its default of 100 unless the request
        // adds it.
        return new UxActionBuilder(context, BrowseSchemaDimension, schemaId)
            .withParams(new UxField(babylon, "dimensionName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
