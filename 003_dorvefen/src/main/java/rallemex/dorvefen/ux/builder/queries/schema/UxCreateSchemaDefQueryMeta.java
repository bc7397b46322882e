package rallemex.dorvefen.ux.builder.queries.schema;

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
import rallemex.dorvefen.ux.builder.queries.schema.UxBuilderOperationQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Creates an empty schema definition.
 */
@SuppressWarnings("unused")
public class UxCreateSchemaDefQueryMeta extends UxBuilderQueryMeta {

    public static final UxCreateSchemaDefQueryMeta CreateSchemaDef = new UxCreateSchemaDefQueryMeta();

    protected UxCreateSchemaDefQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateSchemaDef);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Only schemaName is required. group and description use getStringParameter and may be
        // null when absent.
        String schemaName = params.getExistingStringParameter("schemaName");
        String group = params.getStringParameter("group");
        String description = params.getStringParameter("description");
        // The definition is created only when the query executes; parsing just captures the three
        // values.
        return new UxBuilderOperationQuery(this, params.getRequestId(), (context, service) -> {
            service.createSchemaDef(schemaName, group, description);
            // The reply carries the new schema name so the client can refer to the created
            // definition.
            return UxReply.actionSuccess(new UxActionPerformed(true, schemaName));
        });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxBabylonService babylon = context.getUxBabylonService();
        // All three fields start empty. Only schemaName is read as required by parseQuery; group
        // and description may be left out.
        return new UxActionBuilder(context, CreateSchemaDef)
            .withParams(new UxField(babylon, "schemaName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()), new UxField(babylon, "group", new UxFieldMeta(UxFieldTypes.STRING, true, false, false), new UxFieldValue()), new UxField(babylon, "description", new UxFieldMeta(UxFieldTypes.STRING, true, false, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
