package rallemex.dorvefen.ux.builder.queries.structure;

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
import rallemex.dorvefen.ux.builder.model.UxBuilderCubeUniqueName;
import rallemex.dorvefen.ux.builder.queries.cube.UxCubeQueryMeta;
import rallemex.dorvefen.ux.builder.queries.cube.UxDeleteCubeQueryMeta;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The cubes of a schema definition with their measure groups and dimensions.
 */
@SuppressWarnings("unused")
public class UxStructureOverviewQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance.
     */
    public static final UxStructureOverviewQueryMeta StructureOverview = new UxStructureOverviewQueryMeta();

    protected UxStructureOverviewQueryMeta() {
        super(UxConsoleConstants.QueryName.StructureOverview);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Each row's values follow the header keys given last: cube, measureGroups, dimensions.
        return new UxBuilderListQuery(this, params.getRequestId(), schemaId, params.getTableOptions(), (context, lock, schema, rows) -> {
            schema.forEachCubes(lock, cube -> {
                List<String> measureGroups = new java.util.ArrayList<>();
                // Facts and dimensions are iterated as Object and cast. Every element must
                // implement IOlapBuilderNamedDef, or a ClassCastException ends the listing.
                for (Object facts : cube.getFacts()) {
                    measureGroups.add(((rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef) facts).getName());
                }
                List<String> dimensions = new java.util.ArrayList<>();
                for (Object dimension : cube.getDimensions()) {
                    dimensions.add(((rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef) dimension).getName());
                }
                // The unique name is the cube id plus a one-element path holding only its name.
                // The same value feeds both the open action and the delete action.
                UxBuilderCubeUniqueName name = new UxBuilderCubeUniqueName(cube.getId(), List.of(cube.getName()));
                // The names are joined with ", ", so a cube without facts or dimensions shows an
                // empty string in that column.
                rows.add(new UxBuilderListQuery.Row(cube.getName(), UxCubeQueryMeta.createAction(context, schemaId, name),
                                                    String.join(", ", measureGroups), String.join(", ", dimensions))
                    .withAction(UxDeleteCubeQueryMeta.createAction(context, schemaId, name)));
            });
        }, "cube", "measureGroups", "dimensions");
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, StructureOverview, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
