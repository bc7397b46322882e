package rallemex.dorvefen.ux.builder.queries.level;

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
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.ux.builder.model.UxBuilderHierarchyUniqueName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Adds a level (to complete: its columns) at the end of a hierarchy.
 */
@SuppressWarnings("unused")
public class UxCreateLevelQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Single shared instance; the constructor is protected, so callers normally go through this
     * constant.
     */
    public static final UxCreateLevelQueryMeta CreateLevel = new UxCreateLevelQueryMeta();

    protected UxCreateLevelQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateLevel);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderHierarchyUniqueName hierarchyName = params.getExistingHierarchyNameParameter("hierarchy");
        // The level name is a required string parameter; it is only stored on the new level.
        String levelName = params.getExistingStringParameter("name");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "CreateLevel", (lock, schema) -> {
                // The hierarchy is resolved inside the update callback, under the lock, so it
                // belongs to the same schema instance that is being changed.
                IOlapBuilderHierarchyDef hierarchy = UxBuilderEntities.hierarchy(lock, schema, hierarchyName);
                // The new level gets only its name; its columns are set by later edits.
                OlapBuilderHierarchyLevel level = new OlapBuilderHierarchyLevel();
                level.setName(levelName);
                // The level is appended, so it becomes the last level of the hierarchy.
                hierarchy.getLevels().add(level);
                // The reply is a successful action with UxActionPerformed(true).
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    /**
     * Both fields start empty, so the client must supply the hierarchy and the new level name.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateLevel, schemaId)
            .withParams(new UxField(babylon, "hierarchy", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "name", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
