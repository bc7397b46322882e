package rallemex.dorvefen.ux.builder.queries.perspective;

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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.builder.model.impl.OlapBuilderPerspective;
import rallemex.dorvefen.ux.builder.model.UxBuilderCubeUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Adds a perspective of a cube to the schema definition (empty definition: the whole cube).
 */
@SuppressWarnings("unused")
public class UxCreatePerspectiveQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxCreatePerspectiveQueryMeta CreatePerspective = new UxCreatePerspectiveQueryMeta();

    protected UxCreatePerspectiveQueryMeta() {
        super(UxConsoleConstants.QueryName.CreatePerspective);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both the perspective name and the cube's unique name are required. A missing one fails
        // at parse time, before any schema update starts.
        String perspectiveName = params.getExistingStringParameter("name");
        UxBuilderCubeUniqueName cubeName = params.getExistingCubeNameParameter("cube");
        // The change goes through updateSchema under the "CreatePerspective" label. The -1 is
        // passed through unchanged.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "CreatePerspective", (lock, schema) -> {
                // The cube is resolved inside the update callback, so it is looked up in the
                // locked schema being changed. The cast is needed because the perspective
                // constructor takes the concrete cube class.
                OlapBuilderCube cube = (OlapBuilderCube) UxBuilderEntities.cube(lock, schema, cubeName);
                // The description is left empty. As the class comment says, an empty definition
                // makes the perspective cover the whole cube.
                schema.getSchema(lock).addPerspective(new OlapBuilderPerspective(perspectiveName, "", false, cube));
                // The success reply is built inside the callback, so it is returned only when the
                // additions above did not throw.
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Both fields start empty and their names must match the parameters read in doParseQuery.
        return new UxActionBuilder(context, CreatePerspective, schemaId)
            .withParams(new UxField(babylon, "name", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()), new UxField(babylon, "cube", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
