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
import rallemex.dorvefen.ux.builder.common.UxBuilderEntityQueries;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderLevelUniqueName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a level of the schema definition.
 */
@SuppressWarnings("unused")
public class UxDeleteLevelQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Single shared instance; the constructor is protected, so callers normally go through this
     * constant.
     */
    public static final UxDeleteLevelQueryMeta DeleteLevel = new UxDeleteLevelQueryMeta();

    protected UxDeleteLevelQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteLevel);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderLevelUniqueName name = params.getExistingLevelNameParameter("level");
        return new UxBuilderEntityQueries.Delete(this, params.getRequestId(), schemaId, (lock, schema) -> {
                // The level is resolved before its hierarchy's list is changed. It is then removed
                // from the levels list of the hierarchy that owns it, found from the same unique
                // name.
                IOlapBuilderHierarchyLevelDef level = UxBuilderEntities.level(lock, schema, name);
                UxBuilderEntities.hierarchyOf(lock, schema, name).getLevels().remove(level);
            });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderLevelUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        // withOkCancel asks the user to confirm before deleting. The level field is prefilled from
        // name, which must not be null.
        return new UxActionBuilder(context, DeleteLevel, schemaId)
            .withOkCancel()
            .withParams(new UxField(babylon, "level", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
