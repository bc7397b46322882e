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
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.model.UxBuilderLevelUniqueName;

import java.util.ArrayList;
import java.util.Collections;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a level one position down in its hierarchy.
 */
@SuppressWarnings("unused")
public class UxMoveLevelDownQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance that createAction builds its actions against, so the action sent to the
     * client and the parser serving it are the same query meta.
     */
    public static final UxMoveLevelDownQueryMeta MoveLevelDown = new UxMoveLevelDownQueryMeta();

    protected UxMoveLevelDownQueryMeta() {
        super(UxConsoleConstants.QueryName.MoveLevelDown);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The parameter name "level" has to match the field name written by createAction, or the
        // action cannot be parsed back.
        UxBuilderLevelUniqueName name = params.getExistingLevelNameParameter("level");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "MoveLevelDown", (lock, schema) -> {
                IOlapBuilderHierarchyDef hierarchy = UxBuilderEntities.hierarchyOf(lock, schema, name);
                IOlapBuilderHierarchyLevelDef level = UxBuilderEntities.level(lock, schema, name);
                // The complete list of level names is rebuilt in the current order, because
                // orderLevels receives the whole new order, not only the two names that change
                // places.
                List<String> names = new ArrayList<>();
                for (IOlapBuilderHierarchyLevelDef each : hierarchy.getLevels()) {
                    names.add(each.getName());
                }
                // The level is found by comparing names with equals, and the first level with a
                // matching name is used.
                int pos = names.indexOf(level.getName());
                int newPos = pos + (1);
                // Example: with levels Year, Quarter, Month, moving Quarter gives pos 1 and newPos
                // 2, so the order becomes Year, Month, Quarter. Moving Month gives newPos 3, which
                // equals the size, so the order is left as it is.
                if (newPos >= 0 && newPos < names.size()) {
                    Collections.swap(names, pos, newPos);
                    hierarchy.orderLevels(names);
                }
                // The reply reports success even when the level was already last and nothing was
                // reordered.
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderLevelUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, MoveLevelDown, schemaId)
            .withParams(new UxField(babylon, "level", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
