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
 * The cube of a schema definition as a model to edit.
 */
@SuppressWarnings("unused")
public class UxCubeQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance: createAction builds its actions against it, so the query name given to the
     * constructor is the one clients call.
     */
    public static final UxCubeQueryMeta Cube = new UxCubeQueryMeta();

    protected UxCubeQueryMeta() {
        super(UxConsoleConstants.QueryName.Cube);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Read under the same "cube" name that createQueryUrl writes, so URLs built there parse
        // here.
        UxBuilderCubeUniqueName name = params.getExistingCubeNameParameter("cube");
        // The read reply offers UxSaveCubeQueryMeta's action, so an edited cube model goes back
        // through SaveCube.
        return new UxBuilderEntityQueries.Read(this, params.getRequestId(), schemaId,
            (lock, schema) -> UxBuilderEntities.cube(lock, schema, name), UxSaveCubeQueryMeta::createAction);
    }
    /**
     * asUrlParam() gives the form that getExistingCubeNameParameter reads back in doParseQuery.
     */
    public UxUrl createQueryUrl(UxSchemaId schemaId, UxBuilderCubeUniqueName name) {
        return createQueryUrl(schemaId).addParam("cube", name.asUrlParam());
    }

    /**
     * Opens the cube editor inside the console instead of returning a result.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderCubeUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, Cube, schemaId)
            .withUrl(Cube.createQueryUrl(schemaId, name))
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
