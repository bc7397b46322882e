package rallemex.dorvefen.ux.builder.queries.datasource;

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
import rallemex.dorvefen.ux.builder.queries.datasource.create.UxCreateDataSourceQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxBuilderOperationQuery;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizardQuery;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizards;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Creates a new schema definition and opens the creation wizard of its first data source.
 */
@SuppressWarnings("unused")
public class UxCreateSchemaDataSourceQueryMeta extends UxBuilderQueryMeta {

    public static final UxCreateSchemaDataSourceQueryMeta CreateSchemaDataSource = new UxCreateSchemaDataSourceQueryMeta();

    protected UxCreateSchemaDataSourceQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateSchemaDataSource);
    }

    /**
     * Overrides parseQuery rather than doParseQuery, and extends UxBuilderQueryMeta: the schema
     * does not exist yet, so the request carries a schema name instead of a schema id.
     */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        String schemaName = params.getExistingStringParameter("schemaName");
        String dataSourceType = params.getExistingStringParameter("dataSourceType");
        return new UxBuilderOperationQuery(this, params.getRequestId(), (context, service) -> {
            // The schema definition is created before anything reads it; readSchemaClone below
            // looks it up through this name.
            service.createSchemaDef(schemaName, null, null);
            // Built from schemaName with a null second part, matching the definition created just
            // above.
            UxSchemaId schemaId = new UxSchemaId(schemaName, null);
            UxBuilderWizardQuery.Kind kind = UxCreateDataSourceQueryMeta.kind(dataSourceType);
            // Works on a clone, so the wizard's first page is built without saving anything. The
            // validate and save actions carry schemaId, so the later wizard steps target the new
            // schema.
            return service.readSchemaClone(schemaId, -1, (lock, schema) -> UxReply.success(UxBuilderWizards.payload(context,
                kind.create(context, lock, schema), 0, null, kind.validateAction(context, schemaId), kind.saveAction(context, schemaId))));
        });
    }
    /**
     * Both values are entered by the user; the field names must match those read in parseQuery.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateSchemaDataSource)
            .withParams(new UxField(babylon, "schemaName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()), new UxField(babylon, "dataSourceType", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
