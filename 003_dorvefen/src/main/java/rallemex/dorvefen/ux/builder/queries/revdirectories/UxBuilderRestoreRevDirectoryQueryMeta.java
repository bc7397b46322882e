package rallemex.dorvefen.ux.builder.queries.revdirectories;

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
 * Restores a schema definition file from one of its revisions.
 */
@SuppressWarnings("unused")
public class UxBuilderRestoreRevDirectoryQueryMeta extends UxBuilderQueryMeta {

    /**
     * This query is not tied to a schema id. It extends UxBuilderQueryMeta and overrides
     * parseQuery itself.
     */
    public static final UxBuilderRestoreRevDirectoryQueryMeta BuilderRestoreRevDirectory = new UxBuilderRestoreRevDirectoryQueryMeta();

    protected UxBuilderRestoreRevDirectoryQueryMeta() {
        super(UxConsoleConstants.QueryName.BuilderRestoreRevDirectory);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Both the file name and the revision are required. A missing one fails at parse time,
        // before anything is restored.
        String fileName = params.getExistingStringParameter("fileName");
        String revision = params.getExistingStringParameter("revision");
        return new UxBuilderOperationQuery(this, params.getRequestId(), (context, service) -> {
            // The file is restored through the builder service. A deleted definition can be
            // brought back this way, as listed by the rev-directories query.
            service.restoreRevisionDirectory(fileName, revision);
            return UxReply.actionSuccess(new UxActionPerformed(true));
        });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, String fileName, String revision) {
        UxBabylonService babylon = context.getUxBabylonService();
        // OK/Cancel asks for confirmation because restoring replaces the file. Both values come
        // prefilled from the caller.
        return new UxActionBuilder(context, BuilderRestoreRevDirectory)
            .withOkCancel()
            .withParams(new UxField(babylon, "fileName", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(fileName)), new UxField(babylon, "revision", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(revision)))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
