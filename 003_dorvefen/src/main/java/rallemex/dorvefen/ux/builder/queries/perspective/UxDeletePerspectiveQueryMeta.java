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
import rallemex.dorvefen.ux.builder.common.UxBuilderEntityQueries;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a perspective of the schema definition.
 */
@SuppressWarnings("unused")
public class UxDeletePerspectiveQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDeletePerspectiveQueryMeta DeletePerspective = new UxDeletePerspectiveQueryMeta();

    protected UxDeletePerspectiveQueryMeta() {
        super(UxConsoleConstants.QueryName.DeletePerspective);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The perspective is identified by its plain name, read from the "perspective" parameter.
        String name = params.getExistingStringParameter("perspective");
        return new UxBuilderEntityQueries.Delete(this, params.getRequestId(), schemaId, (lock, schema) -> {
                // The perspective is resolved before it is removed, so removal acts on the
                // instance the schema holds. Resolving and removing happen under the same lock
                // that Delete passes in.
                IOlapBuilderPerspectiveDef perspective = UxBuilderEntities.perspective(lock, schema, name);
                // Removal goes through the schema's own perspective list, so the change lands in
                // the definition being updated.
                schema.getSchema(lock).getPerspectives().remove(perspective);
            });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, String name) {
        UxBabylonService babylon = context.getUxBabylonService();
        // OK/Cancel asks for confirmation before deleting. The name comes prefilled from the
        // caller, typically a row of the perspectives list.
        return new UxActionBuilder(context, DeletePerspective, schemaId)
            .withOkCancel()
            .withParams(new UxField(babylon, "perspective", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name)))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
