package rallemex.dorvefen.ux.builder.queries.semanticlayer;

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
import rallemex.dorvefen.ux.builder.common.UxBuilderListQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderDimensionUniqueName;
import rallemex.dorvefen.ux.builder.queries.dimension.UxDeleteDimensionQueryMeta;
import rallemex.dorvefen.ux.builder.queries.dimension.UxDimensionQueryMeta;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The dimensions of a schema definition (the semantic layer).
 */
@SuppressWarnings("unused")
public class UxSemanticLayerQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance.
     */
    public static final UxSemanticLayerQueryMeta SemanticLayer = new UxSemanticLayerQueryMeta();

    protected UxSemanticLayerQueryMeta() {
        super(UxConsoleConstants.QueryName.SemanticLayer);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Each row's values follow the header keys given last: dimension, hierarchies,
        // description.
        return new UxBuilderListQuery(this, params.getRequestId(), schemaId, params.getTableOptions(), (context, lock, schema, rows) -> {
            schema.forEachDimension(lock, dimension -> {
                // The unique name is the dimension id plus a one-element path holding only its
                // name. The same value feeds both the open action and the delete action.
                UxBuilderDimensionUniqueName name = new UxBuilderDimensionUniqueName(dimension.getId(), List.of(dimension.getName()));
                // Hierarchy names are joined with ", ". An absent description becomes the text
                // "null" through String.valueOf.
                rows.add(new UxBuilderListQuery.Row(dimension.getName(), UxDimensionQueryMeta.createAction(context, schemaId, name),
                                                    String.join(", ", dimension.getHierarchyNames()), String.valueOf(dimension.getDescription()))
                    .withAction(UxDeleteDimensionQueryMeta.createAction(context, schemaId, name)));
            });
        }, "dimension", "hierarchies", "description");
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, SemanticLayer, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
