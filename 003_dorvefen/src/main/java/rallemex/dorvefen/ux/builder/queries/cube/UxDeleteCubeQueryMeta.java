package rallemex.dorvefen.ux.builder.queries.cube;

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
import rallemex.dorvefen.ux.builder.common.UxBuilderEntityQueries;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderCubeUniqueName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a cube of the schema definition.
 */
@SuppressWarnings("unused")
public class UxDeleteCubeQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance that createAction builds its actions against.
     */
    public static final UxDeleteCubeQueryMeta DeleteCube = new UxDeleteCubeQueryMeta();

    protected UxDeleteCubeQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteCube);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderCubeUniqueName name = params.getExistingCubeNameParameter("cube");
        // The cube is looked up by unique name inside the lambda, under the lock, when the delete
        // runs, not when the request is parsed.
        return new UxBuilderEntityQueries.Delete(this, params.getRequestId(), schemaId, (lock, schema) -> {
                IOlapBuilderCubeDef cube = UxBuilderEntities.cube(lock, schema, name);
                // Removes the instance that UxBuilderEntities.cube found, so the element taken out
                // of the list is the one that lookup returned.
                schema.getSchema(lock).getCubes().remove(cube);
            });
    }
    /**
     * Asks the user for OK/Cancel first. The cube field is prefilled in asUrlParam form, which
     * doParseQuery parses back into the same unique name.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderCubeUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DeleteCube, schemaId)
            .withOkCancel()
            .withParams(new UxField(babylon, "cube", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
