package rallemex.dorvefen.ux.builder.queries.type;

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
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The model (property descriptions and default values) of a new instance of a builder class, by its simple class name.
 */
@SuppressWarnings("unused")
public class UxBuilderTypeDefQueryMeta extends UxBuilderQueryMeta {

    public static final UxBuilderTypeDefQueryMeta BuilderTypeDef = new UxBuilderTypeDefQueryMeta();

    protected UxBuilderTypeDefQueryMeta() {
        super(UxConsoleConstants.QueryName.BuilderTypeDef);
    }

    /**
     * No schema is involved: the model is built from a new instance of a persistent builder class.
     */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // The simple class name of the wanted type.
        String type = params.getExistingStringParameter("type");
        return new UxBuilderOperationQuery(this, params.getRequestId(), (context, service) -> {
            for (Class<?> persistentClass : context.getOlapEngineComponent().getBuilderMetaInformationRepository().getPersistentClasses()) {
                // Matches the simple name only, so the first matching class wins when several
                // share it. Abstract classes are skipped because they cannot be instantiated.
                if (persistentClass.getSimpleName().equals(type) && !Modifier.isAbstract(persistentClass.getModifiers())) {
                    try {
                        // Needs a no-argument constructor; setAccessible lets a non-public one be
                        // used.
                        Constructor<?> constructor = persistentClass.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        // A fresh instance, so the model shows the default values its constructor
                        // sets.
                        UxModel model = context.getUxModelTypeRepository().convertToUxModel(context, -1, null, constructor.newInstance());
                        return UxReply.success(new UxModelReplyPayload(model, null));
                    } catch (ReflectiveOperationException ex) {
                        // A missing or failing constructor becomes an error reply, not an
                        // exception.
                        return UxReply.error(context, CdError.create(UxErrorCode.ERROR_UNEXPECTED, ex.getMessage()));
                    }
                }
            }
            // Reached when no concrete persistent class has that simple name.
            return UxReply.error(context, CdError.create(UxErrorCode.BUILDER_MODEL_NOT_FOUND, "type", type));
        });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, BuilderTypeDef)
            .withParams(new UxField(babylon, "type", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
