package rallemex.dorvefen.ux.builder.queries;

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
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntityUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaConstraintHelper;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes several entities of the schema definition, given by type and uuid (dimension, cube, measureGroup, table, view, perspective).
 */
@SuppressWarnings("unused")
public class UxDeleteSchemaEntitiesQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDeleteSchemaEntitiesQueryMeta DeleteSchemaEntities = new UxDeleteSchemaEntitiesQueryMeta();

    protected UxDeleteSchemaEntitiesQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteSchemaEntities);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // A missing parameter fails parsing. An empty list is accepted and runs an update that
        // deletes nothing.
        List<UxBuilderEntityUniqueName> names = params.getSchemaEntityNamesParameter("entities");
        if (names == null) {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "entities");
        }
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "DeleteSchemaEntities", (lock, schema) -> {
                // All entities are deleted in request order within one updateSchema call. An
                // unknown type throws partway through the loop.
                for (UxBuilderEntityUniqueName name : names) {
                    deleteEntity(lock, schema, name);
                }
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Deletion asks for OK or cancel before running.
        return new UxActionBuilder(context, DeleteSchemaEntities, schemaId)
            .withOkCancel()
            .withParams(new UxField(babylon, "entities", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void deleteEntity(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderEntityUniqueName name) throws UxBuilderSchemaServiceException {
        String uuid = name.getUuid();
        switch (name.getType()) {
            // For every known type an unmatched uuid is ignored, so repeating a delete does not
            // fail.
            case "dimension" -> {
                IOlapBuilderDimensionDef dimension = schema.getDimensionById(lock, uuid);
                if (dimension != null) {
                    // The constraint helper runs before removal, while the dimension is still in
                    // the schema.
                    UxBuilderSchemaConstraintHelper.onDimensionDeletion(lock, schema, dimension);
                    schema.getSchema(lock).removeDimension(dimension);
                }
            }
            case "cube" -> {
                IOlapBuilderCubeDef cube = schema.getCubeById(lock, uuid);
                if (cube != null) {
                    // The cube is removed from the cube list directly, with no constraint helper
                    // call.
                    schema.getSchema(lock).getCubes().remove(cube);
                }
            }
            case "measureGroup" -> {
                UxBuilderSchema.MeasureGroup facts = schema.getMeasureGroupById(lock, uuid);
                if (facts != null) {
                    ((OlapBuilderCube) facts.cube).removeFacts(facts.measureGroup);
                }
            }
            case "table" -> {
                // Every data source is searched. The table is removed from the list getTables
                // returns.
                for (Object dataSource : schema.getDefinition(lock).getDataSources()) {
                    List<IOlapBuilderDataTableDef> tables = (List<IOlapBuilderDataTableDef>) ((rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource) dataSource).getTables();
                    // Iterates over a copy because matching tables are removed inside the loop.
                    for (IOlapBuilderDataTableDef table : new java.util.ArrayList<>(tables)) {
                        if (uuid.equals(table.getId())) {
                            // Called before removal, while the table is still listed in its data
                            // source.
                            UxBuilderSchemaConstraintHelper.onTableDeletion(lock, schema, table);
                            tables.remove(table);
                        }
                    }
                }
            }
            case "view" -> {
                // Iterates over a copy because the matching view is removed from the live list
                // inside the loop.
                for (IOlapBuilderDataViewDef view : new java.util.ArrayList<>(schema.getDefinition(lock).getViews())) {
                    if (uuid.equals(view.getId())) {
                        UxBuilderSchemaConstraintHelper.onViewDeletion(lock, schema, view);
                        schema.getSchema(lock).getViews().remove(view);
                    }
                }
            }
            // Perspectives are matched by name: the uuid of the entity name is compared with
            // getName.
            case "perspective" -> schema.getSchema(lock).getPerspectives().removeIf(perspective -> uuid.equals(perspective.getName()));
            // Any other type fails the request with PARAM_UNEXPECTED_VALUE naming the entity.
            default -> throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "entities", name.toString()));
        }
    }
}
