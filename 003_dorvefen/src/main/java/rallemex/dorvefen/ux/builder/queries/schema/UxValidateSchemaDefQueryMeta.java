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
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepository;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.common.utils.UxUtils;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Validates a schema definition as the engine does before loading it (references, data sources...); the reply lists the errors found.
 */
@SuppressWarnings("unused")
public class UxValidateSchemaDefQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance, also reached through the package-level validate method.
     */
    public static final UxValidateSchemaDefQueryMeta ValidateSchemaDef = new UxValidateSchemaDefQueryMeta();

    protected UxValidateSchemaDefQueryMeta() {
        super(UxConsoleConstants.QueryName.ValidateSchemaDef);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Validation works on a clone from readSchemaClone, so its steps run on their own copy of
        // the definition.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchemaClone(id, -1, (lock, schema) -> {
            OlapBuilderErrorManager errorManager = validate(context, lock, schema);
            // When any error is found, the reply carries the validation result. Otherwise it is a
            // plain action success.
            if (errorManager.hasErrors()) {
                return UxReply.validationErrors(UxUtils.setupValidationResult(context, context.getOlapBabylonService(), errorManager.getErrors()));
            }
            return UxReply.actionSuccess(new UxActionPerformed(true));
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, ValidateSchemaDef, schemaId)
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    /**
     * Validates the definition as the engine does before loading it; the errors are in the
     * returned manager.
     */
    static OlapBuilderErrorManager validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) {
        OlapEngineRequestContext engineContext = context.getOlapEngineRequestContext();
        OlapEngineComponent engine = engineContext.getOlapEngineComponent();
        // The manager is returned on every path, so callers always read the outcome from it,
        // including a caught exception.
        OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(false);
        // Created before the try so the finally block can close it even when building the
        // validation context throws.
        OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
        try {
            // The context copies the engine's current state: license flags, the MDX natives flag,
            // properties, class and module repositories, and a snapshot of the function
            // repository. Offline mode is OFF.
            OlapBuilderValidationContext validationContext = new OlapBuilderValidationContext(
                engineContext.asRuntimeContext(), false, OlapEngineOfflineMode.OFF,
                engineContext.isPerspectivesLicensed(), engineContext.isTablePartitioningLicensed(), engineContext.isFactsPartitioningLicensed(),
                engineContext.isJavaMdxNativesActivated(), engine.getProperties(), engine.getClassRepository(), engine.getFunctionRepository(),
                new OlapSchemaFunctionRepository(engine.getFunctionRepository()).createSnapshot(), engine.getModuleMethodsRepository(),
                connectionPool, errorManager);
            OlapBuilderSchemaMain.validate(validationContext, schema.getFactory(lock));
        } catch (RuntimeException ex) {
            errorManager.addException(ex);
        } finally {
            // Closed on success, on recorded errors and on a caught exception alike.
            connectionPool.close();
        }
        return errorManager;
    }
}
