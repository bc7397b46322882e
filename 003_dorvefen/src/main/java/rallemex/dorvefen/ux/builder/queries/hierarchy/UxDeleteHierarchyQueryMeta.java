package rallemex.dorvefen.ux.builder.queries.hierarchy;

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
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderHierarchyUniqueName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a hierarchy of the schema definition.
 */
@SuppressWarnings("unused")
public class UxDeleteHierarchyQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDeleteHierarchyQueryMeta DeleteHierarchy = new UxDeleteHierarchyQueryMeta();

    protected UxDeleteHierarchyQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteHierarchy);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The parameter name must match the field declared in createAction.
        UxBuilderHierarchyUniqueName name = params.getExistingHierarchyNameParameter("hierarchy");
        return new UxBuilderEntityQueries.Delete(this, params.getRequestId(), schemaId, (lock, schema) -> {
                // The owning dimension is found from the same unique name, and the hierarchy is
                // removed from its list. No other hierarchy is promoted to default here.
                IOlapBuilderHierarchyDef hierarchy = UxBuilderEntities.hierarchy(lock, schema, name);
                UxBuilderEntities.dimensionOf(lock, schema, name).getHierarchies().remove(hierarchy);
            });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderHierarchyUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Unlike the other builder actions, this one carries OK/Cancel, and the hierarchy name is
        // prefilled.
        return new UxActionBuilder(context, DeleteHierarchy, schemaId)
            .withOkCancel()
            .withParams(new UxField(babylon, "hierarchy", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
